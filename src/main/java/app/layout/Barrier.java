/*
 * Turns a barrier into solver constraints that keep one of its edges beyond the matching edge of
 * each counted child widget. addToSolver first gives all four of its own anchors solver variables.
 * It then scans the children to pick a strength, and adds one inequality and one weighted equality
 * per counted child. Finally it ties its own two anchors on that axis together and to the parent's
 * edges. Only variables created in this one call are linked, so the parent's anchors must already
 * have variables.
 */
package app.layout;

import solver.EquationRow;
import solver.EquationSystem;
import solver.Variable;
import app.util.StringUtils;

public class Barrier extends WidgetGroup {
	public int barrierType = 0;

	public boolean allowsGoneWidgets = true;

	public int margin = 0;

	@Override
	public void addToSolver(EquationSystem system) {
		// The anchors array is filled so that index 0 is left, 1 is right, 2 is top and 3 is
		// bottom; barrierType indexes this array directly.
		anchors[0] = leftAnchor;
		anchors[2] = topAnchor;
		anchors[1] = rightAnchor;
		anchors[3] = bottomAnchor;
		for (int i = 0; i < anchors.length; i++) {
			anchors[i].variable = system.createVariable(anchors[i]);
		}

		int position = this.barrierType;
		// A barrierType outside 0..3 adds no constraints, though the four anchor variables were
		// already created.
		if (position < 0 || position >= 4) {
			return;
		}
		WidgetAnchor barrier = anchors[position];

		// true when a counted widget stretches between both anchors on the barrier's axis
		boolean hasMatchConstraintWidgets = false;
		for (int i = 0; i < widgetCount; i++) {
			LayoutWidget widget = widgets[i];
			// With allowsGoneWidgets false, children whose isIncludedInBarrier is false are
			// skipped both here and in the constraint loop below, so both loops see the same
			// children.
			if (!allowsGoneWidgets && !widget.isIncludedInBarrier()) {
				continue;
			}

			boolean matchPosition = false;

			// For left and right barriers (0, 1) a child counts when its horizontal size mode is 3
			// and both its left and right anchors have targets; for top and bottom the same test
			// uses the vertical axis.
			if (this.barrierType == 0 || this.barrierType == 1) {
				// full horizontal match.
				matchPosition = widget.getHorizontalSizeMode() == 3
						&& widget.leftAnchor.target != null
						&& widget.rightAnchor.target != null;
			} else {
				matchPosition = widget.getVerticalSizeMode() == 3
						&& widget.topAnchor.target != null
						&& widget.bottomAnchor.target != null;
			}
			if (matchPosition) {
				hasMatchConstraintWidgets = true;
				break;
			}
		}

		boolean horizontalConnected = false;
		if (leftAnchor.isConnected() || rightAnchor.isConnected()) {
			horizontalConnected = true;
		}
		boolean verticalConnected = false;
		if (topAnchor.isConnected() || bottomAnchor.isConnected()) {
			verticalConnected = true;
		}

		boolean useOpt = false;
		// The higher strength is chosen only when no child matched and the barrier's own anchors
		// on its axis are connected; for example, a left barrier with a connected left anchor and
		// no matching child gets 5, and a single matching child drops it to 4.
		if (hasMatchConstraintWidgets == false) {
			if (this.barrierType == 0 && horizontalConnected) {
				useOpt = true;
			} else if (this.barrierType == 2 && verticalConnected) {
				useOpt = true;
			} else if (this.barrierType == 1 && horizontalConnected) {
				useOpt = true;
			} else if (this.barrierType == 3 && verticalConnected) {
				useOpt = true;
			}
		}

		int strength = 5;
		if (useOpt == false) {
			strength = 4;
		}

		for (int i = 0; i < widgetCount; i++) {
			LayoutWidget widget = widgets[i];
			if (!allowsGoneWidgets && !widget.isIncludedInBarrier()) {
				continue;
			}
			// Each counted child's anchor at the barrier's index gets a fresh variable, which is
			// stored back on that anchor.
			Variable target = system.createVariable(widget.anchors[this.barrierType]);
			widget.anchors[this.barrierType].variable = target;

			WidgetAnchor connection = widget.anchors[this.barrierType];
			int marginValue = 0;
			// A child's own margin counts only when that anchor is attached to this barrier;
			// otherwise only the barrier's margin applies.
			if (connection.target != null && connection.target.owner == this) {
				marginValue = connection.margin;
			}

			// Right and bottom barriers use setGreaterThan with offset margin + marginValue, while
			// left and top use setLowerThan with margin - marginValue; with margin 8 and
			// marginValue 4 the offsets are 12 and 4.
			if (position != 0 && position != 2) {
				EquationRow row = system.createRow();
				Variable slack = system.createSlackVariable();
				slack.strength = 0;
				row.setGreaterThan(barrier.variable, target, slack, this.margin + marginValue);
				system.addConstraint(row);
			} else {
				EquationRow row = system.createRow();
				Variable slack = system.createSlackVariable();
				slack.strength = 0;
				row.setLowerThan(barrier.variable, target, slack, this.margin - marginValue);
				system.addConstraint(row);
			}
			// This equality always uses margin + marginValue, on both branches, at the strength
			// chosen above.
			system.addEquality(barrier.variable, target, this.margin + marginValue, strength);
		}

		// The barrier's two anchors on its axis are equated at strength 8, and its active edge is
		// tied to the parent's far edge at strength 4 and its near edge at strength 0.
		if (this.barrierType == 0) {
			system.addEquality(rightAnchor.variable, leftAnchor.variable, 0, 8);
			system.addEquality(leftAnchor.variable, parent.rightAnchor.variable, 0, 4);
			system.addEquality(leftAnchor.variable, parent.leftAnchor.variable, 0, 0);
		} else if (this.barrierType == 1) {
			system.addEquality(leftAnchor.variable, rightAnchor.variable, 0, 8);
			system.addEquality(leftAnchor.variable, parent.leftAnchor.variable, 0, 4);
			system.addEquality(leftAnchor.variable, parent.rightAnchor.variable, 0, 0);
		} else if (this.barrierType == 2) {
			system.addEquality(bottomAnchor.variable, topAnchor.variable, 0, 8);
			system.addEquality(topAnchor.variable, parent.bottomAnchor.variable, 0, 4);
			system.addEquality(topAnchor.variable, parent.topAnchor.variable, 0, 0);
		} else if (this.barrierType == 3) {
			system.addEquality(topAnchor.variable, bottomAnchor.variable, 0, 8);
			system.addEquality(topAnchor.variable, parent.topAnchor.variable, 0, 4);
			system.addEquality(topAnchor.variable, parent.bottomAnchor.variable, 0, 0);
		}
	}

	@Override
	public String toString() {
		String result = android.support.v4.media.a_2.a(android.support.v4.media.d_2.a("[Barrier] "), debugName, " {");
		for (int i = 0; i < widgetCount; i++) {
			LayoutWidget widget = widgets[i];
			// Child debug names follow the opening text, separated by ", " from the second one on,
			// and "}" closes the result.
			if (i > 0) {
				result = StringUtils.concat(result, ", ");
			}
			result = android.support.v4.media.d_2.a(result).append(widget.debugName).toString();
		}
		result = StringUtils.concat(result, "}");
		return result;
	}

	@Override
	public boolean isIncludedInBarrier() {
		return true;
	}

}

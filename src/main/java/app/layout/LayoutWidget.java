/*
 * Holds a widget's parent, visibility, per-axis size modes and four anchors. addToSolver registers
 * every anchor as a variable in an EquationSystem.
 */
package app.layout;

import android.view.View;

import solver.EquationSystem;

/**
 * A widget of a constraint layout: its four anchors, indexed left 0, right 1, top 2, bottom 3, and
 * how it is sized on each axis (3 is a size set by its constraints, stretching between both
 * anchors).
 */
public class LayoutWidget {
    public static final int MATCH_CONSTRAINT = 3;

    public String debugName;
    public LayoutWidget parent;
    /**
     * Widgets start visible; only View.GONE takes a widget out of barriers.
     */
    public int visibility = View.VISIBLE;
    /**
     * Both size modes start at 0. MATCH_CONSTRAINT is the only value this class names.
     */
    public int horizontalSizeMode;
    public int verticalSizeMode;
    public final WidgetAnchor leftAnchor = new WidgetAnchor(this, "left");
    public final WidgetAnchor rightAnchor = new WidgetAnchor(this, "right");
    public final WidgetAnchor topAnchor = new WidgetAnchor(this, "top");
    public final WidgetAnchor bottomAnchor = new WidgetAnchor(this, "bottom");
    /**
     * The array holds the same four objects as the named fields, so loops over anchors and code
     * using leftAnchor and the others see the same connections.
     */
    public WidgetAnchor[] anchors = {leftAnchor, rightAnchor, topAnchor, bottomAnchor};

    public int getHorizontalSizeMode() {
        return horizontalSizeMode;
    }

    public int getVerticalSizeMode() {
        return verticalSizeMode;
    }

    /** A gone widget does not move a barrier that leaves gone widgets out. */
    public boolean isIncludedInBarrier() {
        return visibility != View.GONE;
    }

    /** Gives each anchor its variable in the system. */
    public void addToSolver(EquationSystem system) {
        for (WidgetAnchor anchor : anchors) {
            // Each call makes fresh variables and replaces those from any earlier system. Call it
            // before building equations that read anchor.variable.
            anchor.variable = system.createVariable(anchor);
        }
    }
}

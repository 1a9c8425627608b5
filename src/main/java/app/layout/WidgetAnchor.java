/*
 * Ties one side of a widget to a target anchor and to the solver variable that
 * LayoutWidget.addToSolver assigns.
 */
package app.layout;

import solver.Variable;

/** One side of a widget; connected when it targets another widget's anchor, at a margin. */
public class WidgetAnchor {
    public final LayoutWidget owner;
    public final String side;
    public WidgetAnchor target;
    public int margin;
    public Variable variable;

    public WidgetAnchor(LayoutWidget owner, String side) {
        this.owner = owner;
        this.side = side;
    }

    public boolean isConnected() {
        return target != null;
    }

    @Override
    public String toString() {
        // Debug text such as "button.left". A null debugName prints as "null.left".
        return owner.debugName + "." + side;
    }
}

/*
 * Checks the equation rows a Barrier adds to the solver. widget gives each widget a debug name so
 * the rows print readably, and rowsOf builds a fresh system, adds the parent and then the barrier,
 * and returns each row as a string. The test sets up a right barrier with margin 8 over three
 * widgets, one of them gone, and compares the whole row list. It then makes one widget stretch and
 * checks that row's strength.
 */
package app.layout;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import solver.EquationRow;
import solver.EquationSystem;

public class BarrierTest {
    static <T extends LayoutWidget> T widget(T widget, String name, LayoutWidget parent) {
        // debugName is the text the row strings print, as in "barrier.right".
        widget.debugName = name;
        widget.parent = parent;
        return widget;
    }

    static List<String> rowsOf(Barrier barrier) {
        // A new system on each call means the second assertion sees only the rows from the changed
        // setup.
        EquationSystem system = new EquationSystem();
        // The layout adds itself before its helpers.
        barrier.parent.addToSolver(system);
        barrier.addToSolver(system);
        List<String> rows = new ArrayList<>();
        for (EquationRow row : system.rows) {
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void aRightBarrierStaysRightOfItsWidgetsWithTheirMargins() {
        LayoutWidget parent = widget(new LayoutWidget(), "parent", null);
        Barrier barrier = widget(new Barrier(), "barrier", parent);
        barrier.barrierType = 1;
        barrier.margin = 8;
        // With gone widgets disallowed, the widget marked GONE adds no rows, and the expected list
        // has none for it.
        barrier.allowsGoneWidgets = false;
        barrier.leftAnchor.target = parent.leftAnchor;
        LayoutWidget a = widget(new LayoutWidget(), "a", parent);
        a.rightAnchor.target = barrier.leftAnchor;
        // a's own margin of 4 adds to the barrier's 8, which gives "a.right + 12". b has no
        // margin, so its rows use 8.
        a.rightAnchor.margin = 4;
        LayoutWidget gone = widget(new LayoutWidget(), "gone", parent);
        gone.visibility = View.GONE;
        LayoutWidget b = widget(new LayoutWidget(), "b", parent);
        barrier.widgets = new LayoutWidget[] {a, gone, b};
        barrier.widgetCount = 3;

        // Connected and nothing stretches: the ties to the widgets are at strength 5.
        assertEquals(Arrays.asList(
                "barrier.right >= a.right + 12", "barrier.right = a.right + 12 @5",
                "barrier.right >= b.right + 8", "barrier.right = b.right + 8 @5",
                "barrier.left = barrier.right + 0 @8",
                "barrier.left = parent.left + 0 @4",
                "barrier.left = parent.right + 0 @0"), rowsOf(barrier));

        // A widget stretched between both sides weakens the ties to 4.
        b.horizontalSizeMode = LayoutWidget.MATCH_CONSTRAINT;
        b.leftAnchor.target = parent.leftAnchor;
        b.rightAnchor.target = parent.rightAnchor;
        // Index 3 is the equality tie to b, after a's two rows and b's inequality.
        assertEquals("barrier.right = b.right + 8 @4", rowsOf(barrier).get(3));
    }
}

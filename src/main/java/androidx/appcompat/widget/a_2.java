/*
 * Returns tabLeft plus (tabWidth - screenWidth) / divisor in integer math; for example, 200, 100,
 * 2, 50 gives 50 + 50 = 100.
 */
package androidx.appcompat.widget;

/**
 * Minified helper: the scroll offset that centres a tab of the given width on a screen of the
 * given width, from the tab's left edge.
 */
public class a_2 {

    public static int a(int tabWidth, int screenWidth, int divisor, int tabLeft) {
        return tabLeft + (tabWidth - screenWidth) / divisor;
    }
}

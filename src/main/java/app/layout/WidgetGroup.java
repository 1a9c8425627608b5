/*
 * The widgets array starts with four slots. Entries at or past widgetCount are not part of the
 * group.
 */
package app.layout;

/** A widget that acts on a group of other widgets, the first widgetCount of widgets. */
public class WidgetGroup extends LayoutWidget {
    public LayoutWidget[] widgets = new LayoutWidget[4];
    public int widgetCount;
}

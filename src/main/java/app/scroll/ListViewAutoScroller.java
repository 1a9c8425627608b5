/*
 * Gives the list to AutoScroller as its target and keeps a typed reference for callers that need
 * ListView methods.
 */
package app.scroll;

import android.widget.ListView;

/** Scrolls a ListView while a touch stays near its top or bottom edge; set enabled to start. */
public class ListViewAutoScroller extends AutoScroller {
    public final ListView listView;

    public ListViewAutoScroller(ListView listView) {
        super(listView);
        this.listView = listView;
    }
}

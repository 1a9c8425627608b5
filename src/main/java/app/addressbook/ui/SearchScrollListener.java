/*
 * Fetches the next page of partner groups when the user stops scrolling with the list's last row
 * in view. It uses the fragment's adapter size, reachedEnd and loadFinished to decide whether a
 * request is due.
 */
package app.addressbook.ui;

import android.view.View;
import android.widget.AbsListView;

public class SearchScrollListener implements AbsListView.OnScrollListener {

    public final PartnerSearchFragment fragment;

    public SearchScrollListener(PartnerSearchFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view == null) return;

        // first + count exceeds the item count only when the loading footer row is on screen. For
        // example, with 10 items, first visible 3 and 8 children, 11 > 10 triggers a load.
        if (fragment.adapter != null) {
            int first = view.getFirstVisiblePosition();
            int count = view.getChildCount();
            if (scrollState == SCROLL_STATE_IDLE && (first + count) > fragment.adapter.getCount()) {
                // No request is sent once a short page has marked the end or while an earlier
                // request is still pending.
                if (fragment.reachedEnd == false && fragment.loadFinished == true) {

                    if (fragment.adapter != null && !fragment.adapter.isEmpty()) {
                        // With 10 items loaded this calls search(11, 20, text), using the
                        // untrimmed search box text as the keyword.
                        int start = fragment.adapter.getCount() + 1;
                        int end = fragment.adapter.getCount() + 10;
                        fragment.search(start, end, fragment.searchEdit.getText().toString());
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int i, int i1, int i2) {
        int top = -1;
        View v = view.getChildAt(0);
        if (v != null) top = v.getTop();
    }
}

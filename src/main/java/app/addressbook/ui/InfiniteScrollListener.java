/*
 * Asks an AddressBookSearchFragment for its next page of results when its list stops scrolling. It
 * reads the fragment's adapter, its reachedEnd and exhausted flags and its search box text.
 */
package app.addressbook.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class InfiniteScrollListener implements AbsListView.OnScrollListener {
    public final AddressBookSearchFragment fragment;

    public InfiniteScrollListener(AddressBookSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View v = view.getChildAt(0);
        int top = v == null ? 0 : v.getTop();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view != null) {
            if (this.fragment.resultAdapter != null) {
                // Equals one past the last visible position. For example, first visible 15 with 6
                // children gives 21, which exceeds an adapter count of 20.
                int lastInScreen = view.getFirstVisiblePosition() + view.getChildCount();
                // Load the next page once scrolling stops past the end of the list
                if (scrollState == 0 && lastInScreen > this.fragment.resultAdapter.getCount() && !this.fragment.reachedEnd && this.fragment.exhausted) {
                    BaseAdapter baseAdapter = this.fragment.resultAdapter;
                    // An empty adapter never starts paging.
                    if (baseAdapter != null && !baseAdapter.isEmpty()) {
                        // Asks for the ten rows after the current count; for example, 20 rows
                        // gives search(21, 30, text) with the search box text as it is.
                        this.fragment.search((this.fragment.resultAdapter.getCount() + 1), (this.fragment.resultAdapter.getCount() + 10), this.fragment.searchEdit.getText().toString());
                    }
                }
            }
        }
    }
}

/*
 * Watches scrolling of the search results list for two purposes. It sets the owner's
 * pendingRefresh flag when the list sits exactly at its top, and it requests the next page of
 * search results when scrolling stops at the end of the list.
 */
package com.syriza.cmp.addressbook;

import android.widget.AbsListView;

public class PagingScrollListener implements AbsListView.OnScrollListener {

    public final AddressBookSearchFragment owner;

    public PagingScrollListener(AddressBookSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // pendingRefresh becomes true only when row 0 is first and its top is flush with the list.
        // A partly scrolled first row leaves the flag unchanged, and any other position clears it.
        if (firstVisibleItem == 0 && this.owner.listView.getChildAt(0) != null) {
            if (this.owner.listView.getChildAt(0).getTop() == 0) {
                // Reached Top
                this.owner.pendingRefresh = true;
            }
        } else {
            this.owner.pendingRefresh = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view != null && this.owner.contactAdapter != null) {
            int visibleFirstPosition = view.getFirstVisiblePosition();
            int visibleChildCount = view.getChildCount();

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                // Loads more only when the idle window reaches past the adapter count while the
                // search mode is on, the last search has finished, and the results are non-empty
                // and not exhausted. For example, with 30 rows loaded, it asks for rows 31 to 40
                // of the same search text.
                if (visibleFirstPosition + visibleChildCount > this.owner.contactAdapter.getCount()
                        && this.owner.searchMode && !this.owner.noMoreData
                        && this.owner.searchFinished && this.owner.contactAdapter != null
                        && !this.owner.contactAdapter.isEmpty()) {
                    this.owner.searchContacts(this.owner.contactAdapter.getCount() + 1,
                            this.owner.contactAdapter.getCount() + 10,
                            this.owner.searchEdit.getText().toString());
                }
            }

        }

    }
}

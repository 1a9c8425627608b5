/*
 * Scroll listener for the partner employee list that drives paging and pull-to-refresh by reading
 * and writing the loading, loadEnabled, atTop and firstChildTop fields of
 * AddressBookPartnerEmployeeActivity. onScroll records the first visible child's top edge.
 * onScrollStateChanged acts only once scrolling has stopped.
 */
package com.syriza.cmp.addressbook;

import android.view.View;
import android.widget.AbsListView;

public class PartnerEmployeeScrollListener implements android.widget.AbsListView.OnScrollListener {
    public final AddressBookPartnerEmployeeActivity activity;

    public PartnerEmployeeScrollListener(AddressBookPartnerEmployeeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View view = absListView.getChildAt(0);
        // An empty list records 0, the same as a list resting at its top.
        activity.firstChildTop = (view != null) ? view.getTop() : 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view != null && activity.adapter != null) {
            int first = view.getFirstVisiblePosition();
            int count = view.getChildCount();
            // Decisions are made only on the idle state, so no load starts mid-fling.
            if (scrollState != SCROLL_STATE_IDLE) {
                return;
            }
            // The visible rows reach past the adapter's items. For example, with 20 items, first
            // 12 and 10 children, 22 > 20 loads items 21 to 30. This happens only if no load is
            // running, loading is enabled and the list is not empty.
            if (first + count > activity.adapter.getCount()) {
                // Reached the end of the list: load the next page
                if (!activity.loading && activity.loadEnabled
                        && activity.listView.getAdapter() != null
                        && !activity.listView.getAdapter().isEmpty()) {
                    activity.loadEmployees(activity.adapter
                            .getCount() + 1, activity.adapter.getCount() + 10);
                }
                return;
            } else if (first == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
                // At the top: a second idle stop there reloads from the first page
                if (activity.atTop) {
                    if (activity.refreshHeader.getVisibility() == View.GONE) {
                        if (activity.loadEnabled) {
                            activity.refreshHeader.setVisibility(View.VISIBLE);
                            AddressBookPartnerEmployeeActivity.resetList(activity);
                            activity.loadEmployees(1, 10);
                        }
                    }
                } else if (activity.firstChildTop == 0) {
                    activity.atTop = true;
                }
                return;
            }
            // Any other idle position clears atTop, so a refresh must start the two-stop sequence
            // again.
            activity.atTop = false;
        }
    }
}

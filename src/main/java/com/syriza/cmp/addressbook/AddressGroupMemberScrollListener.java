/*
 * Handles scrolling for a group's member list: onScroll records the top of the first visible
 * child, and onScrollStateChanged acts once scrolling stops. At the bottom it requests the next
 * ten members, and at the top it reloads the first ten. A reload at the top needs two idle stops
 * there, since the first one only sets atTop.
 */
package com.syriza.cmp.addressbook;

import android.view.View;
import android.widget.AbsListView;

/**
 * 群組成員頁面scroll設定，load more
 */
public class AddressGroupMemberScrollListener implements AbsListView.OnScrollListener {
    public final AddressGroupMemberActivity activity;
    public AddressGroupMemberScrollListener(AddressGroupMemberActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
        View v = view.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        activity.firstChildTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //滑倒最底下，開始搜尋
        if (view != null && activity.adapter != null) {
            int firstVisibleItem = view.getFirstVisiblePosition();
            int firstVisibleView = view.getChildCount();
            if (scrollState == SCROLL_STATE_IDLE) {
                // The child count is added to the first visible position, e.g. position 15 plus 6
                // children is 21, above 20 items, so members 21 to 30 are requested.
                if ((firstVisibleItem + firstVisibleView) > activity.adapter.getCount()) {
                    if(activity.employeeListLoaded && !activity.reachedEnd && activity.listView.getAdapter()!=null&& !activity.listView.getAdapter().isEmpty()) {
                        activity.loadPartnerMembers(activity.adapter.getCount() + 1, activity.adapter.getCount() + 10, false);
                    }
                } else if (firstVisibleItem == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
                    if (activity.atTop) {
                        // A visible spinner means a load is in progress, so no second one starts.
                        if (activity.reloadProgress.getVisibility() == View.GONE&&!activity.reachedEnd) {//前次沒在搜尋群組，就開始search
                            activity.reloadProgress.setVisibility(View.VISIBLE);
                            activity.showLoading();
                            activity.searchKeyword = "";
                            activity.loadPartnerMembers(1, 10, false);
                        }
                    } else {
                        if (activity.firstChildTop == 0) {
                            activity.atTop=true;
                        }
                    }
                }
                else {
                    // Leaving the top clears atTop, so returning there needs two idle stops again
                    // before a reload.
                    activity.atTop=false;
                }
            }
        }
    }
}

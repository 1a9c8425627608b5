/*
 * Keeps the group activity's atTop flag in step with the list's scroll position.
 * ContactGroupStateListener reads that flag to decide whether a downward swipe should reload the
 * groups.
 */
package app.addressbook.ui;

import android.widget.AbsListView;

import com.syriza.cmp.addressbook.AddressBookContactGroupActivity;

public class ContactGroupScrollListener implements AbsListView.OnScrollListener {

    public final AddressBookContactGroupActivity activity;

    public ContactGroupScrollListener(AddressBookContactGroupActivity activity){
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // atTop becomes true only when the first row is visible and its top edge sits exactly at
        // 0.
        if (firstVisibleItem == 0 && activity.listView.getChildAt(0) != null) {
            boolean onTop = activity.listView.getChildAt(0).getTop() == 0;
            // If the first row is visible but its top is not 0, atTop is left as it was.
            if (onTop) {
                activity.atTop = true;
            }
        }else{
            activity.atTop = false;
        }
    }

}

/*
 * Keeps the personal address book fragment's loadedOnce flag true only while its list is scrolled
 * to the very top. TabBarScrollListener checks this flag before allowing a pull-down reload.
 */
package app.addressbook.ui;

import android.widget.AbsListView;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;

public class ListScrollTracker implements AbsListView.OnScrollListener {

    public final AddressBookPersonalFragment addressBookFragment;
    public ListScrollTracker(AddressBookPersonalFragment abFragment) {
        addressBookFragment = abFragment;
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // First item visible with its top at 0 sets the flag, and a partly scrolled first item
        // leaves it unchanged. Any other first item, or no child view at all, clears it.
        if (firstVisibleItem == 0 && addressBookFragment.listView.getChildAt(0) != null) {
            if (addressBookFragment.listView.getChildAt(0).getTop() == 0) {
                addressBookFragment.loadedOnce = true;
            }
        } else {
            addressBookFragment.loadedOnce = false;
        }
    }
}

/*
 * Does the same pull-down reload as TabBarScrollListener but without the list-position check, so a
 * top-to-bottom swipe reloads from any scroll position whenever the progress view is GONE.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.library.SwipeTouchListener;

public class TabBarShowListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookPersonalFragment addressBookFragment;
    public TabBarShowListener(AddressBookPersonalFragment abFragment) {
        addressBookFragment = abFragment;
    }
    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        if (direction.equals(SwipeTouchListener.SwipeDirection.TB)) {
            if (addressBookFragment.reloadProgress.getVisibility() == View.GONE) {
                // Visible progress blocks repeat swipes. Only GONE passes the check, so INVISIBLE
                // would block them as well.
                addressBookFragment.reloadProgress.setVisibility(View.VISIBLE);
                addressBookFragment.showLoadingState();
                addressBookFragment.loadContacts();
            }
        }
    }
}

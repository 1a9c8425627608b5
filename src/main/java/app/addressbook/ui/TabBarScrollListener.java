/*
 * Starts a contact reload on a top-to-bottom swipe, but only when the list sits at its top
 * (loadedOnce) and the progress view is GONE.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.library.SwipeTouchListener;

public class TabBarScrollListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookPersonalFragment addressBookFragment;
    public TabBarScrollListener(AddressBookPersonalFragment abFragment) {
        addressBookFragment = abFragment;
    }
    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        if (direction.equals(SwipeTouchListener.SwipeDirection.TB)) {
            if (addressBookFragment.loadedOnce && addressBookFragment.reloadProgress.getVisibility() == View.GONE) {
                // Showing the progress view first also acts as a busy flag. A further swipe finds
                // it not GONE and is ignored until it is hidden again.
                addressBookFragment.reloadProgress.setVisibility(View.VISIBLE);
                addressBookFragment.showLoadingState();
                addressBookFragment.loadContacts();
            }
        }
    }
}

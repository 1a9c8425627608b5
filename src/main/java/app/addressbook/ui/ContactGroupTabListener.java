/*
 * Reloads the contact groups on a top-to-bottom swipe, using the progress bar's visibility as the
 * busy flag.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookContactGroupActivity;
import com.syriza.cmp.library.SwipeTouchListener;

/**
 * SwipeListener in AddressBookContactGroupActivity; a top-to-bottom swipe shows
 * the loading view and reloads the groups.
 */
public class ContactGroupTabListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookContactGroupActivity activity;

    public ContactGroupTabListener(AddressBookContactGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection swipeDirection) {
        // A load starts only on a TB swipe while the bar is GONE, so repeated swipes during a load
        // don't start a second loadGroups call.
        if (swipeDirection.equals(SwipeTouchListener.SwipeDirection.TB)
                && activity.progressBar.getVisibility() == View.GONE) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.loadGroups();
        }
    }
}

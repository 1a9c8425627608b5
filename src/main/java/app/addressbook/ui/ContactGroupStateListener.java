/*
 * Turns a top-to-bottom swipe into a reload of the group list. The reload runs only while the list
 * is scrolled to the very top and no reload is already showing progress.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookContactGroupActivity;
import com.syriza.cmp.library.SwipeTouchListener;

public class ContactGroupStateListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookContactGroupActivity activity;

    public ContactGroupStateListener(AddressBookContactGroupActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        // atTop is maintained by ContactGroupScrollListener, so a swipe made mid-list is ignored.
        if(direction.equals(SwipeTouchListener.SwipeDirection.TB) && activity.atTop){
            // A visible progress bar means a reload is already running, so this check stops a
            // second loadGroups call from starting.
            if(activity.progressBar.getVisibility() == View.GONE) {
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.loadGroups();
            }
        }
    }
}

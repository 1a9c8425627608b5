/*
 * Restarts the partner employee list on a top-to-bottom swipe; unlike the header listener, it
 * calls resetList and ignores refreshEnabled.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookPartnerEmployeeActivity;
import com.syriza.cmp.library.SwipeTouchListener;

/**
 * SwipeListener in AddressBookPartnerEmployeeActivity; a top-to-bottom swipe
 * shows the loading view, resets the list and loads the first page.
 */
public class PartnerEmployeeTabListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookPartnerEmployeeActivity activity;

    public PartnerEmployeeTabListener(AddressBookPartnerEmployeeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        if (direction.equals(SwipeTouchListener.SwipeDirection.TB) && activity.loadingView.getVisibility() == View.GONE) {
            activity.loadingView.setVisibility(View.VISIBLE);
            // resetList runs before loadPage(1, 10), so the list is reset before the first page is
            // requested; the visible loading view blocks further swipes until it is hidden again.
            AddressBookPartnerEmployeeActivity.resetList(activity);
            activity.loadPage(1, 10);
        }
    }
}

/*
 * Refreshes the partner employee list by requesting page 1 again on a top-to-bottom swipe, without
 * resetting the list first.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookPartnerEmployeeActivity;
import com.syriza.cmp.library.SwipeTouchListener;

/**
 * SwipeListener in AddressBookPartnerEmployeeActivity; a top-to-bottom swipe
 * loads the first page again when refreshing is enabled.
 */
public class PartnerEmployeeHeaderListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookPartnerEmployeeActivity activity;

    public PartnerEmployeeHeaderListener(AddressBookPartnerEmployeeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        // All three checks must hold: a TB swipe, refreshEnabled set on the activity, and the
        // loading view GONE, which keeps a load from starting while one is running.
        if (direction.equals(SwipeTouchListener.SwipeDirection.TB) && activity.refreshEnabled && activity.loadingView.getVisibility() == View.GONE) {
            activity.loadingView.setVisibility(View.VISIBLE);
            activity.loadPage(1, 10);
        }
    }
}

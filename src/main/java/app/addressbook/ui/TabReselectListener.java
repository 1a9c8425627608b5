/*
 * Swipe handler for AddressGroupMemberActivity. A TB swipe while the search bar is GONE shows the
 * bar, clears the search keyword and calls loadPartnerMembers(1, 10, false).
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity;
import com.syriza.cmp.library.SwipeTouchListener.SwipeDirection;
import com.syriza.cmp.library.SwipeTouchListener.SwipeListener;

public class TabReselectListener implements SwipeListener {

    public final AddressGroupMemberActivity activity;

    public TabReselectListener(AddressGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeDirection direction) {
        // The null check lets a swipe arrive before the bar exists. Any other direction, or a bar
        // that is VISIBLE or INVISIBLE, does nothing.
        if (direction.equals(SwipeDirection.TB) && activity.searchBar != null && activity
                .searchBar.getVisibility() == View.GONE) {

            activity.searchBar.setVisibility(View.VISIBLE);

            // resume to normal
            activity.searchKeyword = "";
            activity.loadPartnerMembers( 1, 10, false);
        }
    }
}

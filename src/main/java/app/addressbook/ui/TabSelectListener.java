/*
 * Swipe handler for AddressGroupMemberActivity. A TB swipe while the search bar is GONE shows the
 * bar and focuses the search field. It then clears the keyword and calls loadPartnerMembers(1, 10,
 * false).
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity;
import com.syriza.cmp.library.SwipeTouchListener.SwipeDirection;
import com.syriza.cmp.library.SwipeTouchListener.SwipeListener;

public class TabSelectListener implements SwipeListener {

    public final AddressGroupMemberActivity activity;

    public TabSelectListener(AddressGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeDirection direction) {
        // Only a GONE bar qualifies. A VISIBLE or INVISIBLE bar, or any direction other than TB,
        // leaves everything unchanged.
        if (direction.equals(SwipeDirection.TB) && activity.searchBar.getVisibility
                () == View.GONE) {

            activity.searchBar.setVisibility(View.VISIBLE);
            activity.searchEditText.requestFocus();

            // resume to normal
            activity.searchKeyword = "";
            activity.loadPartnerMembers( 1, 10, false);
        }
    }
}

/*
 * Brings back the search bar on AddressGroupMemberActivity. It puts the saved keyword back into
 * the search field, then slides the bar down from above over one second while making it visible.
 */
package app.addressbook.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity;

public class GroupMemberSlideRunnable implements Runnable {

    public final AddressGroupMemberActivity activity;

    public GroupMemberSlideRunnable(AddressGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        activity.searchEditText.setText(activity.searchKeyword);
        // Starting at minus the measured height places the bar just above its final position. If
        // the bar has not been measured yet, the height is 0 and the slide has no motion.
        Animation slide = new TranslateAnimation(0.0f, 0.0f, -activity.searchBar.getMeasuredHeight(), 0.0f);
        slide.setDuration(1000L);
        activity.searchBar.startAnimation(slide);
        activity.searchBar.setVisibility(View.VISIBLE);
    }
}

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

        activity.searchKeyText.setText(activity.searchKey);
        // Starts one full bar height above its resting place and slides down. The bar must already
        // be measured, or a height of 0 gives no movement.
        Animation slide = new TranslateAnimation(0.0f, 0.0f, -activity.searchKeyBar.getMeasuredHeight(), 0.0f);
        slide.setDuration(1000L);
        activity.searchKeyBar.startAnimation(slide);
        activity.searchKeyBar.setVisibility(View.VISIBLE);
    }
}

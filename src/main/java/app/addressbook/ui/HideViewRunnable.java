/*
 * Runnable that starts a one-second slide of the host activity's search bar upward by its own
 * measured height, then marks the bar GONE.
 */
package app.addressbook.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity;

public class HideViewRunnable implements Runnable {
	public final AddressGroupMemberActivity activity;

	public HideViewRunnable(AddressGroupMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Animation animation;
		animation = new TranslateAnimation(0, 0, 0, -activity.searchBar.getMeasuredHeight());
		animation.setDuration(1000);
		activity.searchBar.startAnimation(animation);
		// Visibility changes as soon as the animation starts, not when it ends.
		activity.searchBar.setVisibility(View.GONE);
	}
}

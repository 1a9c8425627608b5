package app.addressbook;

import android.view.View;

import com.syriza.cmp.library.SwipeTouchListener;

/**
 * Shows the progress bar and refreshes the call history on a TB swipe
 * while the list is at its top and the progress bar is hidden.
 */
public class ScrollVisibilityListener implements SwipeTouchListener.SwipeListener {
	public final AddressBookFragment fragment;

	public ScrollVisibilityListener(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
		// Needs the list at its top, tracked by ListScrollListener, as well as a hidden progress
		// bar before it starts a refresh.
		if (direction.equals(SwipeTouchListener.SwipeDirection.TB) && fragment.isReloading) {
			if (fragment.progressBar.getVisibility() == View.GONE) {
				fragment.progressBar.setVisibility(View.VISIBLE);
				AddressBookFragment.refreshCallHistory(fragment);
			}
		}
	}
}

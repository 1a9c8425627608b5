package app.addressbook;

import android.view.View;

import com.syriza.cmp.library.SwipeTouchListener;

/**
 * Shows the progress bar and refreshes the call history on a TB swipe
 * while the progress bar is hidden.
 */
public class ToolbarVisibilityListener implements SwipeTouchListener.SwipeListener {
	public final AddressBookFragment fragment;

	public ToolbarVisibilityListener(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
		// Only top-to-bottom swipes count. The progress bar being visible blocks a second refresh
		// while one is running.
		if (direction.equals(SwipeTouchListener.SwipeDirection.TB)) {
			if (fragment.progressBar.getVisibility() == View.GONE) {
				fragment.progressBar.setVisibility(View.VISIBLE);
				AddressBookFragment.refreshCallHistory(fragment);
			}
		}
	}
}

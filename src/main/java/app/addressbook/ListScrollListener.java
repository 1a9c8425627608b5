package app.addressbook;

import android.widget.AbsListView;

/**
 * ListView scroll listener.
 * Sets the reloading flag while the list is scrolled to its very top.
 */
public class ListScrollListener implements AbsListView.OnScrollListener {
	public final AddressBookFragment fragment;

	public ListScrollListener(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view2, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Leaving row 0, or having no child view, always clears the flag.
		if (firstVisibleItem != 0 || fragment.listView.getChildAt(0) == null) {
			fragment.isReloading = false;
		} else if (fragment.listView.getChildAt(0).getTop() == 0) {
			fragment.isReloading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view2, int scrollState) {
	}
}

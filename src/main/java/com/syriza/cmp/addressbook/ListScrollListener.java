/*
 * Watches SearchFragment's list to drive paging and pull-to-refresh. When scrolling stops at the
 * bottom it asks for the next page. When scrolling stops at the top twice in a row it reloads the
 * first page. It reads and writes the fragment's dataLoaded, allLoaded, refreshArmed and scrollTop
 * flags.
 */
package com.syriza.cmp.addressbook;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class ListScrollListener implements AbsListView.OnScrollListener {
	public final SearchFragment fragment;

	public ListScrollListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		View c = view.getChildAt(0);
		// This records the top offset of the first visible child, in pixels, on every scroll, and
		// uses 0 when no child is shown. A value of 0 is one of the conditions for arming a
		// refresh.
		fragment.scrollTop = c == null ? 0 : c.getTop();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (view == null || fragment.resultAdapter == null) {
			return;
		}

		int firstItem = view.getFirstVisiblePosition();
		int visibleCount = view.getChildCount();

		if (scrollState == SCROLL_STATE_IDLE) {
			// Child count includes the footer row. For example, with 10 rows and first visible 5
			// and 6 children, 5+6=11 is greater than 10, so the end has been reached.
			if (visibleCount + firstItem > fragment.resultAdapter.getCount()) {
				// load more
				if (!fragment.allLoaded && fragment.dataLoaded) {
					BaseAdapter adapter = fragment.resultAdapter;
					if (adapter == null || adapter.isEmpty()) {
						// Rows are not ready.
						return;
					}
					// This asks for the next page only when the last page was full and no request
					// is pending. With 10 rows it passes 11 and 20, along with the current search
					// text.
					fragment.loadSearchResults(
							fragment.resultAdapter.getCount() + 1,
							fragment.resultAdapter.getCount()
									+ SearchFragment.DEFAULT_PAGE_SIZE,
							fragment.searchEdit.getText().toString());
				}
				return;
			} else if (firstItem == 0
					&& (view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0)) {
				// User had scroll down to the top end. Request to reload.
				if (fragment.refreshArmed) {
					// Show reload progress.
					if (fragment.reloadProgress.getVisibility() == View.GONE
							&& fragment.dataLoaded) {
						fragment.reloadProgress.setVisibility(View.VISIBLE);
						fragment.resetList();
						fragment.loadSearchResults(1,
								SearchFragment.DEFAULT_PAGE_SIZE, fragment.searchEdit
										.getText().toString());
					}
				} else if (fragment.scrollTop == 0) {
					// The first stop at the top only arms the refresh. A second idle event at the
					// top performs the reload, so a single scroll to the top does not reload.
					fragment.refreshArmed = true;
				}
				return;
			}
			// Any idle stop away from both ends disarms a pending refresh.
			fragment.refreshArmed = false;
		}
	}
}

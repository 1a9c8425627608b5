/*
 * Selects the matching tab when the user swipes the pager, then scrolls the horizontal tab strip
 * so the chosen tab sits near the middle of the screen.
 */
package app.addressbook;

import android.graphics.Point;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

public class HistoryPageListener extends ViewPager.SimpleOnPageChangeListener {

	public final CallHistoryFragment fragment;

	public HistoryPageListener(CallHistoryFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		fragment.tabHost.setCurrentTab(position);

		TabWidget tabWidget = fragment.tabHost.getTabWidget();
		Point point = new Point();
		fragment.getActivity().getWindowManager().getDefaultDisplay().getSize(point);
		// Scroll so the selected tab sits in the middle of the screen
		int scollX = tabWidget.getChildAt(position).getLeft() - (point.x - tabWidget.getChildAt(position).getWidth()) / 2;
		// A tab near the left edge would give a negative offset. For example, left 0 and width 300
		// on a 1080 screen gives -390, so it is clamped to 0. A tab at left 600 scrolls to 210.
		if (scollX < 0) {
			scollX = 0;
		}
		fragment.tabScrollView.scrollTo(scollX, 0);
	}
}

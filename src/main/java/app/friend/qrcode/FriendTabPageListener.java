/*
 * Keeps the tab strip of the QR code tab host in step with the swiped ViewPager. When a page is
 * selected, it switches the activity's tabHost to the same index and scrolls its
 * horizontalScrollView so that tab sits in the middle of the screen.
 */
package app.friend.qrcode;

import android.graphics.Point;
import android.view.Display;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.friend.FriendQRCodeTabHostActivity;

public class FriendTabPageListener extends ViewPager.SimpleOnPageChangeListener 
{
	public final FriendQRCodeTabHostActivity activity;
	
	public FriendTabPageListener(FriendQRCodeTabHostActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onPageSelected(int position) 
	{
		activity.tabHost.setCurrentTab(position);

		TabWidget tabWidget = activity.tabHost.getTabWidget();

		Point point = new Point();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getSize(point);
		
		// Scroll so that the selected tab is centered on screen
		int center = (tabWidget.getChildAt(position).getLeft() + ((tabWidget.getChildAt(position).getWidth()/2)) - (point.x/2));
		// The result goes negative for tabs near the start, so it is clamped to 0. For example, a
		// tab with left 100 and width 200 on a 1080 px screen gives 100 + 100 - 540 = -340, which
		// becomes 0.
		if (center < 0) {center = 0;}
		
		activity.horizontalScrollView.scrollTo(center, 0);
	}
}

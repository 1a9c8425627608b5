/*
 * Keeps the tab host and its horizontal tab strip in step with the pager's selected page.
 */
package app.cymerix;

import android.graphics.Point;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.home.CymeRixInfo2Activity;

public class TabPageListener extends ViewPager.SimpleOnPageChangeListener {
    public final CymeRixInfo2Activity activity;

    public TabPageListener(CymeRixInfo2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int i) {
        activity.tabHost.setCurrentTab(i);
        TabWidget widget = activity.tabHost.getTabWidget();

        // Scroll the tab strip towards the selected tab, never before its start
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        // Centres the selected tab on screen. A tab at left 1200, width 200, on a 1080 screen
        // gives 1200 + (200 - 1080) / 2 = 760; a tab at left 300 gives -140, which is clamped to
        // 0.
        int l = widget.getChildAt(i).getLeft() + (widget.getChildAt(i).getWidth() - point.x) / 2;
        if (l < 0) { l = 0; }
        activity.horizontalScrollView.scrollTo(l, 0);
    }
}

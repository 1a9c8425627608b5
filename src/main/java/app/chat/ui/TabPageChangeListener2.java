/*
 * Keeps an activity's tab host in step with its ViewPager. On each page change it selects the
 * matching tab, scrolls the tab strip so that tab sits at the middle of the screen, and hides the
 * soft keyboard.
 */
package app.chat.ui;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.chat.AddChatMemberTabHostActivity;

public class TabPageChangeListener2 extends ViewPager.SimpleOnPageChangeListener {
    public final AddChatMemberTabHostActivity activity;

    public TabPageChangeListener2(AddChatMemberTabHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.tabHost.setCurrentTab(position);

        // scroll the tab titles so that the selected tab is centered on screen
        TabWidget tabWidget = activity.tabHost.getTabWidget();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Example on a 720 px wide display: a tab at left 300 that is 200 wide gives 300 + 100 -
        // 360 = 40. A tab of the same width at left 0 gives -260, which is clamped to 0 below.
        int nLeftScrollValue = tabWidget.getChildAt(position).getLeft() // left of selected tab
                + (tabWidget.getChildAt(position).getWidth() / 2) // center of selected tab
                - (point.x / 2);

        if (nLeftScrollValue < 0)
            nLeftScrollValue = 0;

        activity.tabScroll.scrollTo(nLeftScrollValue, 0);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.pager.getWindowToken(), 0);
    }
}

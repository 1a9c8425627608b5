/*
 * Keeps the tab strip in step with the view pager. A selected page selects the matching tab and
 * scrolls the strip so that the tab is centred on screen. It also hides the soft keyboard from the
 * pager's window.
 */
package app.chat.ui;

import android.app.Activity;
import android.graphics.Point;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.chat.OpenChatTabHostActivity;

public class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final OpenChatTabHostActivity host;

    public TabPageChangeListener(OpenChatTabHostActivity host) {
        this.host = host;
    }

    @Override
    public void onPageSelected(int position) {
        host.tabHost.setCurrentTab(position);
        android.widget.TabWidget tabWidget = host.tabHost.getTabWidget();
        Point displaySize = new Point();
        host.getWindowManager().getDefaultDisplay().getSize(displaySize);
        // E.g. a tab at left 500 and 200 wide on a 1080-wide display gives 500 + (200 - 1080) / 2
        // = 60; a negative result is clamped to 0.
        int sLeft = tabWidget.getChildAt(position).getLeft() +
            (tabWidget.getChildAt(position).getWidth() - displaySize.x) / 2;
        if (sLeft < 0) sLeft = 0;
        host.tabScroll.scrollTo(sLeft, 0);
        android.view.inputmethod.InputMethodManager imm =
            (android.view.inputmethod.InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(host.pager.getWindowToken(), 0);
    }
}

/*
 * Keeps the activity's tab strip in step with its pager. On each page selection it selects the
 * matching tab and reads the display width. It then scrolls the horizontal tab container by an
 * offset computed from the tab's width, the display width and the tab's left edge, and hides the
 * soft keyboard.
 */
package app.pelronia.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.pelronia.AddTeamMemberTabHostActivity;

public class AddTeamTabPageListener extends ViewPager.SimpleOnPageChangeListener {

    public final AddTeamMemberTabHostActivity host;

    public AddTeamTabPageListener(AddTeamMemberTabHostActivity host) {
        super();
        this.host = host;
    }

    @Override
    public void onPageSelected(int index) {
        // When swiping between pages, select the
        // corresponding tab.
        host.tabHost.setCurrentTab(index);

        TabWidget tabs =  host.tabHost.getTabWidget();
        Point size = new Point();
        // The display size is in pixels; only size.x, the width, is used.
        host.getWindowManager().getDefaultDisplay().getSize(size);

        // Assumes the tab widget has a child for every pager index; a missing child would throw a
        // NullPointerException here.
        int w = tabs.getChildAt(index).getWidth();
        int l = tabs.getChildAt(index).getLeft();
        // Scroll the tab strip toward the selected tab, using the screen width
        int scroll = androidx.appcompat.widget.a_2.a(w, size.x, 2, l);
        // Negative offsets are clamped so the scroll position never goes below x = 0.
        if (scroll < 0) scroll = 0;
        host.tabScroll.scrollTo(scroll, 0);

        InputMethodManager imm = (InputMethodManager) host.getSystemService( Context.INPUT_METHOD_SERVICE);
        // The pager's window token is used, so a keyboard left open on the previous page closes on
        // the switch.
        imm.hideSoftInputFromWindow(host.pager.getWindowToken(), 0);
    }
}

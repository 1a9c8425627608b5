/*
 * Keeps the fragment's tab strip in step with its ViewPager. Selecting a page selects the tab with
 * the same index and scrolls the strip's scroll view so that tab sits in the middle.
 */
package app.addressbook.ui;

import android.graphics.Point;
import android.view.Display;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;

public class TabPageChangeListener2 extends ViewPager.SimpleOnPageChangeListener {

    public final AddressBookDetailFragment2 contactFragment;
    public TabPageChangeListener2(AddressBookDetailFragment2 fragment) {
        contactFragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        contactFragment.tabHost.setCurrentTab(position);
        TabWidget widget = contactFragment.tabHost.getTabWidget();
        Point size = new Point();
        // The full display width is used as the visible width, not the scroll view's own width.
        Display display = contactFragment.getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Scroll so the selected tab ends up centred on screen
        int currentPos = widget.getChildAt(position).getLeft();
        // Example: a display 1080 wide and a tab at left 900 with width 200 give 900 - (540 - 100)
        // = 460.
        currentPos -= (size.x / 2 - widget.getChildAt(position).getWidth() / 2);
        // Clamped at 0 so tabs near the start never ask for a negative scroll.
        currentPos = currentPos < 0 ? 0 : currentPos;
        contactFragment.scrollView.scrollTo(currentPos, 0);
    }
}

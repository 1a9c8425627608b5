/*
 * Keeps the pick screen's tab strip in step with its ViewPager. On each page change it selects the
 * matching tab and scrolls the strip to center that tab. It then hides the soft keyboard.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.graphics.Point;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.addressbook.AddressBookPickTabHostActivity;

public class PickTabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final AddressBookPickTabHostActivity activity;

    public PickTabPageChangeListener(AddressBookPickTabHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int arg0) {
        // The tab is selected before its position is read, so the scroll works from the tab that
        // matches the new page.
        activity.tabHost.setCurrentTab(arg0);
        TabWidget tabWidget = activity.tabHost.getTabWidget();
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        // Center the selected tab on screen
        int scrollPos = tabWidget.getChildAt(arg0).getLeft() + (tabWidget.getChildAt(arg0).getWidth() - point.x) / 2;
        // Tabs near the start give a negative offset, so it is clamped to 0. For example, left
        // 300, width 200 and a 1080-wide screen give 300 + (200 - 1080) / 2 = -140, so the strip
        // scrolls to 0.
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        activity.scrollView.scrollTo(scrollPos, 0);
        if (arg0 == 0) {
            Fragment fragment;
            if (arg0 > -1 && arg0 < 2) {
                fragment = activity.pickTabFragments.fragments[arg0];
            } else {
                fragment = null;
            }
            if (fragment != null) {
                AddressBookSearchFragment searchFragment = (AddressBookSearchFragment) fragment;
            }
        }

        // The keyboard is hidden using inputAnchorView's window token, and this runs on every page
        // change.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.inputAnchorView.getWindowToken(), 0);
    }
}

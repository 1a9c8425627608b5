/*
 * Syncs the contact tab host with its ViewPager on each page change. It selects the tab, scrolls
 * the tab strip to center it and refreshes the page that became visible. It then hides the soft
 * keyboard using the pager's window token. Page 0 has its search view reset and page 1 reloads
 * personal contacts. Other pages only get the tab and keyboard handling.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.graphics.Point;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.addressbook.AddressBookSearchFragment;
import com.syriza.cmp.addressbook.ContactTabHostFragment;

// Page change listener for Tab
public class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final ContactTabHostFragment pagerFragment;

    public TabPageChangeListener(ContactTabHostFragment pagerFragment) {
        this.pagerFragment = pagerFragment;
    }

    public void onPageSelected(int arg0) {
        this.pagerFragment.tabHost.setCurrentTab(arg0);
        TabWidget tabWidget = this.pagerFragment.tabHost.getTabWidget();
        Point point = new Point();
        this.pagerFragment.getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        // Center the selected tab on screen
        int scrollPos = tabWidget.getChildAt(arg0).getLeft() + (tabWidget.getChildAt(arg0).getWidth() - point.x) / 2;
        // Tabs near the left edge give a negative offset, clamped to 0. For a tab further along,
        // left 1000, width 200 and a 1080-wide screen give 1000 + (200 - 1080) / 2 = 560.
        if (scrollPos < 0) {
            scrollPos = 0;
        }

        this.pagerFragment.scrollView.scrollTo(scrollPos, 0);
        Fragment fragment = null;
        if (arg0 == 0) {
            if (arg0 > -1 && arg0 < 3) {
                fragment = this.pagerFragment.pagerAdapter.fragments[arg0];
            }
            if (fragment != null) {
                // Slot 0 must hold an AddressBookSearchFragment, or the cast throws ClassCastException.
                AddressBookSearchFragment searchFragment = (AddressBookSearchFragment) fragment;
                // resetSearchView runs only while the search fragment is attached to an activity.
                if (searchFragment.getActivity() != null) {
                    searchFragment.resetSearchView();
                }
            }
        } else if (arg0 == 1) {
            if (arg0 > -1 && arg0 < 3) {
                fragment = this.pagerFragment.pagerAdapter.fragments[arg0];
            }
            // Slot 1 is cast to AddressBookPersonalFragment, and an empty slot skips the reload.
            if (fragment != null) {
                ((AddressBookPersonalFragment) fragment).reloadContacts();
            }
        }

        ((InputMethodManager) this.pagerFragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.pagerFragment.viewPager.getWindowToken(), 0);
    }
}

/*
 * Ties a TabHost, used only for its tab strip, to a ViewPager that holds the two pages. A tab
 * change moves the pager through onTabChanged, which reads the tab's tag as the page index. Page
 * changes go to PickTabPageChangeListener, which gets this activity and its public fields
 * (tabHost, scrollView, viewPager, inputAnchorView). PickPagerAdapter makes each page's fragment
 * and remembers it in fragments.
 */
package com.syriza.cmp.addressbook;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.addressbook.ui.AddressBookSearchFragment;
import app.addressbook.ui.PickTabPageChangeListener;

import com.syriza.cmp.freecall.R;

/**
 * Picks people to add to the personal contacts: page 0 searches the company directory, page 1 the
 * partner directory in its add-contact mode. The tab strip only shows indicators; the pages come
 * from the pager.
 */
public class AddressBookPickTabHostActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    public TabHost tabHost;
    public HorizontalScrollView scrollView;
    public ViewPager viewPager;
    public PickPagerAdapter pickTabFragments;
    /** The view whose window token hides the keyboard on page changes. */
    public View inputAnchorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_addressbook_tabhost);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.addressbook_offline_action3);

        scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        viewPager = (ViewPager) findViewById(R.id.pager);
        inputAnchorView = viewPager;
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        Resources resources = getResources();
        ContactTabHostFragment.DummyTabFactory factory = new ContactTabHostFragment.DummyTabFactory(this);
        // The tags "0" and "1" must stay equal to the page positions: onTabChanged parses them
        // with Integer.parseInt, and any other tag would throw NumberFormatException.
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(resources.getString(R.string.menu_addressbook_company)).setContent(factory));
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(resources.getString(R.string.menu_addressbook_partner)).setContent(factory));

        pickTabFragments = new PickPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pickTabFragments);
        viewPager.setOnPageChangeListener(new PickTabPageChangeListener(this));
        // Set last, after the tabs exist, so adding the tabs does not move the pager.
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        // false switches pages without the slide animation.
        viewPager.setCurrentItem(Integer.parseInt(tabId), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class PickPagerAdapter extends FragmentPagerAdapter {

        /** The latest fragment made for each page. */
        public Fragment[] fragments = new Fragment[2];

        public PickPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                fragment = new AddressBookSearchFragment();
            } else {
                fragment = new SearchFragment();
                Bundle args = new Bundle();
                // Only the partner page takes arguments; page 0 is a plain
                // AddressBookSearchFragment.
                args.putBoolean("isAddPersonalContactMode", true);
                fragment.setArguments(args);
            }
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two tabs and the length of fragments, or a page would have no tab or
            // overflow the array.
            return 2;
        }
    }
}

/*
 * Shows three address-book pages in a ViewPager under a TabHost whose tabs carry only labels, with
 * empty views as their content. The adapter is made in onCreate on the child fragment manager and
 * attached to the pager in onCreateView. Tab changes move the pager through the numeric tab tags,
 * and pager changes go to a TabPageChangeListener built with this fragment. The firstEnter flag
 * makes only the first search page the adapter builds receive an IsFirstEnterAddressBook argument.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.addressbook.ui.TabPageChangeListener;

import com.syriza.cmp.freecall.R;

public class ContactTabHostFragment extends Fragment implements TabHost.OnTabChangeListener {

    public TabHostPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabHost tabHost;
    public HorizontalScrollView scrollView;
    /**
     * Cleared the first time the adapter builds the search page. It lives on the fragment, so
     * later rebuilds of that page get no argument.
     */
    public boolean firstEnter = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pagerAdapter = new TabHostPagerAdapter(getChildFragmentManager());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addressbook_tabhost, container, false);

        scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // With three pages, a limit of 3 keeps all of them alive.
        viewPager.setOffscreenPageLimit(3);

        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);

        Resources resources = getResources();
        DummyTabFactory factory = new DummyTabFactory(getActivity());

        // setup() must run before tabs are added to a TabHost found by id.
        tabHost.setup();
        // Tags "0" to "2" are the page indexes that onTabChanged parses.
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(resources.getString(R.string.menu_addressbook_company)).setContent(factory));
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(resources.getString(R.string.menu_addressbook_personal)).setContent(factory));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(resources.getString(R.string.menu_addressbook_partner)).setContent(factory));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
        tabHost.setOnTabChangedListener(this);

        return view;
    }

    public void onTabChanged(String tabId) {
        int index = Integer.parseInt(tabId);
        // false switches pages without the sliding animation.
        viewPager.setCurrentItem(index, false);
    }

    /**
     * Supplies a blank zero-size view as the content of every tab, since the pages themselves live
     * in the ViewPager.
     */
    public static class DummyTabFactory implements TabHost.TabContentFactory {

        public final Context context;

        public DummyTabFactory(Context context) {
            this.context = context;
        }

        public View createTabContent(String tag) {
            View dummy = new View(context);
            dummy.setMinimumWidth(0);
            dummy.setMinimumHeight(0);
            return dummy;
        }

    }

    public class TabHostPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the last fragment built for each position.
         */
        public Fragment[] fragments = new Fragment[3];

        public TabHostPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            if (i == 0) {
                fragment = new AddressBookSearchFragment();
                if (firstEnter) {
                    firstEnter = false;
                    Bundle args = new Bundle();
                    args.putBoolean("IsFirstEnterAddressBook", true);
                    fragment.setArguments(args);
                }
            } else if (i == 1) {
                fragment = new AddressBookPersonalFragment();
            } else if (i == 2) {
                fragment = new SearchFragment();
            }

            if (fragment != null) {
                // Only positions 0 to 2 produce a fragment, so only those slots are ever filled.
                fragments[i] = fragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

}

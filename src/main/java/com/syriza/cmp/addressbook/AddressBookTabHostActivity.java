/*
 * Hosts three address-book pages in a ViewPager driven by action-bar tabs. It also offers static
 * helpers that read the company id, the current user id and that user's name from stored data.
 * Swiping a page selects the matching tab and selecting a tab moves the pager, so the two stay in
 * step in both directions. Choosing the first tab resets the search page and choosing the second
 * reloads personal contacts, but only after the pager adapter has built fragments; every tab
 * choice also hides the soft keyboard.
 */
package com.syriza.cmp.addressbook;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.addressbook.ui.ThreadRegistry;
import app.config.PrefsUtil;
import app.contacts.PersonalInfoDao;
import app.model.Group;
import app.ui.SessionStore;
import network.NetworkAlertFragmentActivity;

import com.syriza.cmp.freecall.R;

public class AddressBookTabHostActivity extends NetworkAlertFragmentActivity implements ActionBar.TabListener {

    public TabPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    public static String getCompanyId(Context context) {
        String packageName = context.getPackageName();
        // The freecall package name is replaced so that the same preferences file as the base
        // package is opened.
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        // Returns an empty string when no company id has been stored.
        return PrefsUtil.openPrefs(packageName, ".preference.system", context, Context.MODE_PRIVATE).getString("companyid",
                "");
    }

    public static String getCurrentUserId(Context context) {
        String packageName = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences sp = PrefsUtil.openPrefs(packageName, ".preference.system", context, Context.MODE_PRIVATE);
        // The stored user id is read only while SessionStore has none and is then cached there, so
        // later calls skip the preferences.
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = sp.getString("current_user", "");
        }
        return SessionStore.currentUser;
    }

    public static String getCurrentUserName(Context context) {
        String userId = getCurrentUserId(context);
        PersonalInfoDao personalInfoDao = new PersonalInfoDao(context);
        // The user's name comes from the local PersonalInfoDao record; when no record exists for
        // the id, the method returns null.
        Group result2 = personalInfoDao.findByUserId(userId);
        if (result2 != null) {
            return result2.name;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        setContentView(R.layout.activity_tabhost);

        final ActionBar tabBar = getActionBar();
        tabBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 with three pages keeps every page alive once created, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        viewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        tabBar.setSelectedNavigationItem(position);
                    }

                });

        // One tab is added per pager page, in page order, so a tab's position equals its page
        // index.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabBar.addTab(tabBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Thread t : ThreadRegistry.threads) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Thread t : ThreadRegistry.threads) {
        }
        // The shared thread registry is emptied every time the activity pauses.
        ThreadRegistry.threads.clear();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
        if (tab.getPosition() == 0) {
            // instantiateItem hands back the pager's fragment for that position. The count check
            // keeps this from running before the adapter has built any page.
            if (pagerAdapter.fragmentCount > 0) {
                AddressBookSearchFragment f = (AddressBookSearchFragment) pagerAdapter.instantiateItem(viewPager, 0);
                // The search page is only reset while it is attached to an activity.
                if (f.getActivity() != null) {
                    ((AddressBookSearchFragment) f).resetSearchView();
                }
            }
        } else if (tab.getPosition() == 1) {
            // The personal page is reloaded only after the adapter has built at least two
            // fragments.
            if (pagerAdapter.fragmentCount > 1) {
                AddressBookPersonalFragment f = (AddressBookPersonalFragment) pagerAdapter
                        .instantiateItem(viewPager, 1);
                ((AddressBookPersonalFragment) f).reloadContacts();
            }
        }
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard on every tab switch, however it was shown.
        inputMethodManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Counts every fragment that getItem creates. It only grows, so it tells whether pages
         * have been built but not which ones.
         */
        public int fragmentCount = 0;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Positions 0 to 2 map to AddressBookSearchFragment, AddressBookPersonalFragment and
            // SearchFragment. Any other position yields null and is not counted.
            if (i == 0) {
                fragment = new AddressBookSearchFragment();
            } else if (i == 1) {
                fragment = new AddressBookPersonalFragment();
            } else if (i == 2) {
                fragment = new SearchFragment();
            }

            if (fragment != null) {
                fragmentCount++;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_addressbook);
                case 1:
                    return getString(R.string.title_addressbook_personal);
                case 2:
                    return getString(R.string.title_addressbook_partner);
                default:
                    return null;
            }
        }

    }

}

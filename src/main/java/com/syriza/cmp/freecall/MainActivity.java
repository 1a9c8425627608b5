package com.syriza.cmp.freecall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.addressbook.AccountCheckCallback;
import app.addressbook.ContactSyncCallback;
import app.addressbook.ProfileInsertCallback;
import app.addressbook.ProfileUpdateCallback;
import app.addressbook.SmallCompanyLoader;
import app.api.PersonalInfoRequest;
import app.auth.AccountCheck;
import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.CompanySettingRequest;
import app.contacts.PersonalInfoDao;
import app.model.UserInfo2;
import app.push2.PushPreferences;
import app.ui.AppUtil;

import com.syriza.cmp.app.CMPMainAppCompatActivity;

import java.util.ArrayList;

import org.linphone.service.LinphoneService;

/**
 * The main screen: a pager of the areas' tabs with badges, the do-not-disturb icon and (from
 * CMPMainAppCompatActivity) the network panel and the app open/close logging. On start it brings
 * the signed-in user's profile, own directory entry and company data up to date.
 */
public class MainActivity extends CMPMainAppCompatActivity {
    /** The main screen while it exists. */
    public static MainActivity instance;
    /** The account's call do-not-disturb setting as the icon shows it. */
    public static boolean doNotDisturb;

    public UserInfo2 userInfo;
    /** True while an account check is out or its re-login dialog is up; AccountCheckCallback clears it. */
    public boolean messagesLoaded;
    public boolean foreground;

    public ViewPager pager;
    public ViewGroup tabBar;
    public ImageView dndIcon;
    /** Tab keys, pages and tab views, in tab order. */
    public final ArrayList<String> tabKeys = new ArrayList<>();
    public final ArrayList<Fragment> pages = new ArrayList<>();
    public final ArrayList<View> tabViews = new ArrayList<>();
    public int callBadgeCount;
    public int chatBadgeCount;

    /** Hosts the upgrade prompt's buttons. */
    public static class UpgradeDialogHost {
        public final MainActivity activity;

        public UpgradeDialogHost(MainActivity activity) {
            this.activity = activity;
        }
    }

    /** Hosts the button of a notice that opens a link. */
    public static class ShowUrlDialogHost {
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static boolean isRunning() {
        return instance != null && !instance.isFinishing();
    }

    public static boolean isInForeground() {
        return instance != null && instance.foreground;
    }

    /** The account's call do-not-disturb setting as last stored. */
    public static boolean isDoNotDisturb(Context context) {
        return new PushPreferences(context).isCallDnd();
    }

    /** Whether an incoming call is to be declined for do-not-disturb. */
    public static boolean isCallDoNotDisturb(Context context) {
        return isDoNotDisturb(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        userInfo = UserInfo2.load(this);
        pager = (ViewPager) findViewById(R.id.pager);
        tabBar = (ViewGroup) findViewById(R.id.tabs);
        dndIcon = (ImageView) findViewById(R.id.dnd_icon);

        addTabs();
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        String home = new PushPreferences(this).preferences.getString("prefmenuhome", "");
        int first = tabKeys.indexOf(home.length() == 0 ? "history" : home);
        if (first > 0) {
            pager.setCurrentItem(first, false);
        }
        selectTab(pager.getCurrentItem());

        doNotDisturb = isDoNotDisturb(this);
        updateDndIcon(doNotDisturb);
        loadAccountData();
    }

    /**
     * The tabs in the order FreeCallMenuSortListActivity stores ("prefmenuorder"), "more" last.
     * A tab shows once its area's fragment is in the build (see newTabPage).
     */
    public void addTabs() {
        String order = new PushPreferences(this).preferences.getString("prefmenuorder", "");
        if (order.length() == 0) {
            order = "contacts,dialer,history,chat";
        }
        for (String key : (order + ",more").split(",")) {
            Fragment page = tabKeys.contains(key) ? null : newTabPage(key);
            if (page == null) {
                continue;
            }
            final int index = pages.size();
            View tab = LayoutInflater.from(this).inflate(R.layout.tab_main, tabBar, false);
            ((TextView) tab.findViewById(R.id.tab_title)).setText(tabTitle(key));
            ((ImageView) tab.findViewById(R.id.tab_icon)).setImageResource(tabIcon(key));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index, false);
                }
            });
            tabBar.addView(tab);
            tabKeys.add(key);
            pages.add(page);
            tabViews.add(tab);
        }
        showBadge("history", callBadgeCount);
        showBadge("chat", chatBadgeCount);
    }

    /**
     * The page of a tab, or null while its area's fragment is not in the build. Each area adds
     * its one line here:
     * "contacts": return new ContactTabHostFragment();
     * "dialer": return new DialerFragment();
     * "history": return new CallHistoryFragment();
     * "chat": return new ChatRoomFragment();
     * "more": a SettingsFragment with the arguments CurrentUser, CompanyId, ChineseName and
     * EnglishName from userInfo.
     */
    public Fragment newTabPage(String key) {
        return null;
    }

    public int tabTitle(String key) {
        switch (key) {
            case "contacts": return R.string.menu_addressbook;
            case "dialer": return R.string.menu_dialer;
            case "history": return R.string.menu_call;
            case "chat": return R.string.menu_chat;
            default: return R.string.menu_more;
        }
    }

    public int tabIcon(String key) {
        switch (key) {
            case "contacts": return R.drawable.tab_contacts;
            case "dialer": return R.drawable.tab_dialer;
            case "history": return R.drawable.tab_history;
            case "chat": return R.drawable.tab_chat;
            default: return R.drawable.tab_more;
        }
    }

    public void selectTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == position);
        }
    }

    /** Missed calls, shown on the call history tab. */
    public void setCallBadge(int count) {
        callBadgeCount = count;
        showBadge("history", count);
    }

    /** Unread messages, shown on the chat tab. */
    public void setChatBadge(int count) {
        chatBadgeCount = count;
        showBadge("chat", count);
    }

    public void showBadge(String key, int count) {
        int index = tabKeys.indexOf(key);
        if (index < 0) {
            return;
        }
        TextView badge = (TextView) tabViews.get(index).findViewById(R.id.badge);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void updateDndIcon(boolean dnd) {
        dndIcon.setVisibility(dnd ? View.VISIBLE : View.GONE);
    }

    /**
     * The signed-in user's data the other screens read: the profile row (inserted the first time,
     * updated after), the own directory entry's name and department, and the small company's
     * whole directory until it has been downloaded once.
     */
    public void loadAccountData() {
        String userId = userInfo.currentUser;
        PersonalInfoRequest profile = new PersonalInfoRequest(this, userId, AppUtil.getDefaultLocale(), 0);
        profile.listener = new PersonalInfoDao(this).findByUserId(userId) == null
                ? new ProfileInsertCallback(this) : new ProfileUpdateCallback(this);
        profile.sendRequest();

        CompanyEmployeeListRequest own = new CompanyEmployeeListRequest(this, userInfo.companyId, userId, "",
                userId, null, null, false);
        own.listener = new ContactSyncCallback(this);
        own.sendRequest();

        PushPreferences settings = new PushPreferences(this);
        if (!settings.preferences.getBoolean("samllcompany_download_ok", false)) {
            CompanySettingRequest company = new CompanySettingRequest(this, userInfo.companyId, false);
            company.callback = new SmallCompanyLoader(this, settings);
            company.loadCompanySetting();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        doNotDisturb = isDoNotDisturb(this);
        updateDndIcon(doNotDisturb);
        // Each return to the screen checks that the account is valid and its password unchanged.
        if (!messagesLoaded) {
            messagesLoaded = true;
            AccountCheck check = new AccountCheck(this, userInfo.currentUser);
            check.listener = new AccountCheckCallback(this);
            check.start();
        }
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }

    /** Signs out: stops the SIP service and returns to the login screen. */
    public void logout() {
        stopService(new Intent(this, LinphoneService.class));
        LauncherActivity.relaunch(this, true);
        finish();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}

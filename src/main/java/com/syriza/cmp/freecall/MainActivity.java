/*
 * Builds the tabs from the stored order, puts their fragments in a pager, and keeps tab selection,
 * badges and the do-not-disturb icon in step with it. onCreate then sends the account and
 * directory requests, starts the call setup, registers chat listeners for the chat badge, handles
 * the starting intent, runs the version and notice checks, and registers the push token. onResume
 * repeats the account and VoIP checks whenever their flags have been cleared. The static instance
 * lets other code reach the live screen. onDestroy undoes the call setup and chat listeners and
 * clears instance only if it still points here.
 */
package com.syriza.cmp.freecall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.addressbook.AccountCheckCallback;
import app.addressbook.CallHelper;
import app.addressbook.CallHistoryCallback;
import app.addressbook.ContactListenerStub2;
import app.addressbook.ContactListenerStub3;
import app.addressbook.ContactListenerStub;
import app.addressbook.ContactSyncCallback;
import app.addressbook.MainCallbackHandler;
import app.addressbook.ProfileInsertCallback;
import app.addressbook.ProfileUpdateCallback;
import app.addressbook.SmallCompanyLoader;
import app.api.LastModifyDateRequest;
import app.api.PersonalInfoRequest;
import app.auth.AccountCheck;
import app.chat.ChatRoomManager;
import app.chat.db.ChatDbHelper;
import app.chat.ui.ChatRoomFragment;
import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.CompanyPhoneRuleRequest;
import app.contact.api.CompanySettingRequest;
import app.contact.api.LocationBaseRequest;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PhoneRuleRequest;
import app.contact.api.QueryWhoBlackListApi;
import app.contacts.PersonalInfoDao;
import app.model.AccountInfo;
import app.model.Conversation2;
import app.model.UserInfo2;
import app.push2.PushPreferences;
import app.ralrivio.CallSetup;
import app.ralrivio.IncomingCallHandler;
import app.ui.AppUtil;
import app.ui.ResultCallback;

import com.syriza.cmp.app.CMPMainAppCompatActivity;

import java.util.ArrayList;

import org.linphone.service.LinphoneService;
import org.linphone.service.ServiceManager;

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

    /**
     * Loaded in onCreate; its currentUser and companyId key every request sent from here.
     */
    public UserInfo2 userInfo;
    /** True while an account check is out or its re-login dialog is up; AccountCheckCallback clears it. */
    public boolean messagesLoaded;
    /**
     * Set in onResume and cleared in onPause; isInForeground reads it.
     */
    public boolean foreground;

    public ViewPager pager;
    public ViewGroup tabBar;
    public ImageView dndIcon;
    /** Tab keys, pages and tab views, in tab order. */
    public final ArrayList<String> tabKeys = new ArrayList<>();
    public final ArrayList<Fragment> pages = new ArrayList<>();
    public final ArrayList<View> tabViews = new ArrayList<>();
    /**
     * Kept so addTabs can show counts that were set before the tabs existed.
     */
    public int callBadgeCount;
    public int chatBadgeCount;
    /** The call helper: placing calls, the missed-call badge and the SIP registration state. */
    public IncomingCallHandler sipService = new IncomingCallHandler();
    /** The call history tab's connection notice, told of SIP registration changes. */
    public CallSetup.ConnectionView callFragment;
    public ServiceManager serviceManager;
    /** True while a VoIP authorization check is out; VoipCheckCallback clears it. */
    public boolean statusLoaded;

    /**
     * Hosts the upgrade prompt's buttons: asks to update when the server's version is newer than
     * this one. A forced update offers only updating or leaving; otherwise "don't ask again" keeps
     * the automatic check quiet about that version. A check the user asked for (not auto) always
     * asks, and says so when nothing is newer.
     */
    public static class UpgradeDialogHost implements app.api.AppVersionRequest.UpdateListener {
        public final MainActivity activity;
        /**
         * True for the start-up check: it stays quiet when nothing is newer and honours "don't ask
         * again".
         */
        public boolean auto;

        public UpgradeDialogHost(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onUpdate(Context context, String appVersion, boolean forced) {
            // The answer can arrive after the screen has started closing; no dialog is shown then.
            if (activity.isFinishing()) {
                return;
            }
            // Stays "" if the lookup fails; compareVersions reads that as 0, so any server version
            // with a positive part counts as newer.
            String current = "";
            try {
                current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            }
            // For example, server 2.3.1 against installed 2.3 compares 2 with 2, 3 with 3, then 1
            // with 0, so the prompt goes on; 2.3 against 2.3.0 gives 0 and nothing is offered.
            if (appVersion == null || compareVersions(appVersion, current) <= 0) {
                if (!auto) {
                    android.widget.Toast.makeText(activity, R.string.upgrade_newest, android.widget.Toast.LENGTH_SHORT).show();
                }
                return;
            }
            android.content.SharedPreferences prefs = new PushPreferences(activity).preferences;
            // The skip applies only to the automatic check, only to non-forced updates, and only
            // to the exact version saved; a different server version asks again.
            if (auto && !forced && prefs.getBoolean("flag_upgrade_no_alert", false)
                    && appVersion.equals(prefs.getString("flag_upgrade_no_alert_version", ""))) {
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.upgrade_title)
                    .setMessage(activity.getString(R.string.upgrade_message, appVersion))
                    .setCancelable(!forced)
                    .setPositiveButton(R.string.upgrade_now, new app.ui.UpdatePrompt.MarketRedirectListener(activity, null, forced, null));
            // A forced prompt cannot be dismissed with back or an outside touch, and its only
            // other button leaves.
            if (forced) {
                builder.setNegativeButton(R.string.upgrade_exit, new FinishActivityClickListener(this));
            } else {
                builder.setNeutralButton(R.string.upgrade_no_alert, new SaveUpgradeNoAlertListener(this, activity, appVersion));
                builder.setNegativeButton(R.string.upgrade_later, null);
            }
            builder.show();
        }

        /** Dotted versions compared number by number: 1.10 is newer than 1.9. */
        public static int compareVersions(String a, String b) {
            // A null installed version is compared as an empty string; splitting that gives one
            // empty part, which number reads as 0.
            String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
            // Runs to the longer of the two lengths, padding the shorter version with zeros, so
            // 1.2 equals 1.2.0.
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int diff = Integer.compare(number(x, i), number(y, i));
                if (diff != 0) {
                    return diff;
                }
            }
            return 0;
        }

        static int number(String[] parts, int i) {
            try {
                // A missing or non-numeric part counts as 0. For example, "1.2b" reads as 1.0 and
                // so compares older than 1.2.
                return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Hosts the button of a notice that opens a link: shown when the server redirects this app version. */
    public static class ShowUrlDialogHost implements app.api.MobileNoticeRequest.NoticeListener {
        public final MainActivity activity;

        public ShowUrlDialogHost(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onMobileNotice(Context context, boolean success, boolean isRedirect, String redirectUrl) {
            // Only a successful, redirecting answer with a non-empty URL shows the notice;
            // anything else is dropped without a message.
            if (!success || !isRedirect || redirectUrl == null || redirectUrl.length() == 0 || activity.isFinishing()) {
                return;
            }
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.notice_title)
                    .setMessage(R.string.notice_message)
                    .setPositiveButton(R.string.notice_open, new OpenUrlClickListener(this, redirectUrl, activity))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * True even while the screen is finishing, until onDestroy clears instance.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Unlike hasInstance, false once finish has been called.
     */
    public static boolean isRunning() {
        return instance != null && !instance.isFinishing();
    }

    /**
     * True only between this screen's onResume and onPause.
     */
    public static boolean isInForeground() {
        return instance != null && instance.foreground;
    }

    /** The account's call do-not-disturb setting as last stored. */
    public static boolean isDoNotDisturb(Context context) {
        // Read from PushPreferences on each call, not from the static doNotDisturb field.
        return new PushPreferences(context).isCallDnd();
    }

    /** Whether an incoming call is to be declined for do-not-disturb. */
    public static boolean isCallDoNotDisturb(Context context) {
        return isDoNotDisturb(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the static helpers see this screen while the rest of onCreate runs.
        instance = this;
        // Where user pictures (avatars) are kept; nothing is saved or found before this.
        AppUtil.initPictureDirs(this);
        setContentView(R.layout.activity_main);
        // Loaded before addTabs, because newTabPage hands userInfo to the dialer, history and more
        // pages.
        userInfo = UserInfo2.load(this);
        pager = (ViewPager) findViewById(R.id.pager);
        tabBar = (ViewGroup) findViewById(R.id.tabs);
        dndIcon = (ImageView) findViewById(R.id.dnd_icon);

        addTabs();
        // With this behaviour only the page on screen is resumed; the other pages stop at started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation the fragment manager returns the fragment it restored rather
                // than the one in pages. Writing it back keeps pages, and refreshChatBadge's cast,
                // pointing at the fragment on screen.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                pages.set(position, fragment);
                // The connection callback is moved the same way, so SIP state changes reach the
                // restored history fragment.
                if ("history".equals(tabKeys.get(position)) && fragment instanceof app.addressbook.CallHistoryFragment) {
                    callFragment = ((app.addressbook.CallHistoryFragment) fragment)::updateConnectionState;
                }
                return fragment;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        String home = new PushPreferences(this).preferences.getString("prefmenuhome", "");
        // Falls back to "history" when no home is stored. An unknown key gives -1, and like index
        // 0 it leaves the pager on its first page.
        int first = tabKeys.indexOf(home.length() == 0 ? "history" : home);
        if (first > 0) {
            pager.setCurrentItem(first, false);
        }
        // Needed at least when the pager stays on page 0, for which no page change is reported.
        selectTab(pager.getCurrentItem());

        // The static field and the icon start from the stored setting; onResume refreshes both.
        doNotDisturb = isDoNotDisturb(this);
        updateDndIcon(doNotDisturb);
        loadAccountData();
        CallSetup.start(this);
        // The chat badge from the start, whichever tab shows: the stored count now, again on each chat event.
        ChatDbHelper.open(this);
        // Each listener is registered under this activity as its context, and onDestroy removes
        // them by the same events and context.
        for (String event : ChatRoomFragment.EVENTS) {
            ChatRoomManager.getInstance(this).addContextListener(event, this, new ResultCallback() {
                @Override
                public void onResult(Bundle data, String error) {
                    refreshChatBadge();
                }
            });
        }
        ChatRoomManager.ensureConnected(this);
        // Shows the stored count at once, before any chat event arrives.
        refreshChatBadge();
        // true makes a call intent that started the app wait for SIP registration before dialing.
        handleIntent(getIntent(), true);
        checkGooglePlayUpdate(true);
        checkMobileNotice();
        // Without Firebase set up (no google-services values) there is no push token to get.
        if (!com.google.firebase.FirebaseApp.getApps(this).isEmpty()) {
            // getToken returns a Task; registration happens in the listeners added by
            // registerPushToken once it completes.
            registerPushToken(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken());
        }
    }

    /**
     * The tabs in the order FreeCallMenuSortListActivity stores ("prefmenuorder"), "more" last.
     * A tab shows once its area's fragment is in the build (see newTabPage).
     */
    public void addTabs() {
        // For example, a stored "chat,contacts" gives the tabs chat, contacts and more; dialer and
        // history are left out.
        String order = new PushPreferences(this).preferences.getString("prefmenuorder", "");
        if (order.length() == 0) {
            order = "contacts,dialer,history,chat";
        }
        for (String key : (order + ",more").split(",")) {
            // A repeated key, such as a stored "more" before the appended one, and any key
            // newTabPage does not know, make no tab. This keeps the lists free of gaps.
            Fragment page = tabKeys.contains(key) ? null : newTabPage(key);
            if (page == null) {
                continue;
            }
            // Captured per tab, and always equal to the tab's position in tabKeys, pages and
            // tabViews, because all three are appended together below.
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
        // Shows counts set before the tabs existed; showBadge does nothing for a tab that is
        // absent.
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
        if ("contacts".equals(key)) return new com.syriza.cmp.addressbook.ContactTabHostFragment();
        if ("dialer".equals(key)) return CallSetup.withUser(new app.addressbook.DialerFragment(), userInfo);
        if ("history".equals(key)) {
            app.addressbook.CallHistoryFragment history = CallSetup.withUser(new app.addressbook.CallHistoryFragment(), userInfo);
            // The history page's updateConnectionState becomes callFragment; instantiateItem moves
            // it to a restored fragment if there is one.
            callFragment = history::updateConnectionState;
            return history;
        }
        if ("chat".equals(key)) return new app.chat.ui.ChatRoomFragment();
        if ("more".equals(key)) {
            Bundle args = new Bundle();
            args.putString("CurrentUser", userInfo.currentUser);
            args.putString("CompanyId", userInfo.companyId);
            args.putString("ChineseName", userInfo.chineseName);
            args.putString("EnglishName", userInfo.englishName);
            app.addressbook.SettingsFragment more = new app.addressbook.SettingsFragment();
            more.setArguments(args);
            return more;
        }
        return null;
    }

    public int tabTitle(String key) {
        // The default covers "more" and any other key.
        switch (key) {
            case "contacts": return R.string.menu_addressbook;
            case "dialer": return R.string.menu_dialer;
            case "history": return R.string.menu_call;
            case "chat": return R.string.menu_chat;
            default: return R.string.menu_more;
        }
    }

    /**
     * As with tabTitle, any key other than the four gets the more icon.
     */
    public int tabIcon(String key) {
        switch (key) {
            case "contacts": return R.drawable.tab_contacts;
            case "dialer": return R.drawable.tab_dialer;
            case "history": return R.drawable.tab_history;
            case "chat": return R.drawable.tab_chat;
            default: return R.drawable.tab_more;
        }
    }

    /**
     * Only the tab at position is marked selected; a position outside the tabs leaves none
     * selected.
     */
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

    /** The chat tab's count: the team meetings in progress it lists, unread messages and the server's unread counts. */
    public void refreshChatBadge() {
        int index = tabKeys.indexOf("chat");
        // With no chat tab the count from the page is 0. Otherwise the chat page is a
        // ChatRoomFragment, from newTabPage or restored. Example: 2 from the page, 3 unread
        // messages and 1 from the server show 6.
        int teams = index < 0 ? 0 : ((ChatRoomFragment) pages.get(index)).getTotalUnreadMessages();
        setChatBadge(teams + Conversation2.getUnreadMessageCount() + Conversation2.getUnreadCount());
    }

    public void showBadge(String key, int count) {
        int index = tabKeys.indexOf(key);
        if (index < 0) {
            return;
        }
        TextView badge = (TextView) tabViews.get(index).findViewById(R.id.badge);
        // For example, 120 shows "99+". Zero or a negative count hides the badge.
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
        // Decided once, when the request is made: with no stored profile row the answer is
        // inserted, otherwise it updates the row.
        profile.listener = new PersonalInfoDao(this).findByUserId(userId) == null
                ? new ProfileInsertCallback(this) : new ProfileUpdateCallback(this);
        profile.sendRequest();

        CompanyEmployeeListRequest own = new CompanyEmployeeListRequest(this, userInfo.companyId, userId, "",
                userId, null, null, false);
        own.listener = new ContactSyncCallback(this);
        own.sendRequest();

        PushPreferences settings = new PushPreferences(this);
        // The flag key is used as stored. While it is unset, every start asks for the company
        // setting, and SmallCompanyLoader gets the same PushPreferences.
        if (!settings.preferences.getBoolean("samllcompany_download_ok", false)) {
            CompanySettingRequest company = new CompanySettingRequest(this, userInfo.companyId, false);
            company.callback = new SmallCompanyLoader(this, settings);
            company.loadCompanySetting();
        }
        // Sent right after the requests above; nothing here waits for their answers.
        loadDirectoryData();
    }

    /**
     * The company's directory data the call and contact screens read from the database: its
     * locations, phone rules and company phone rules, the black list (calls to those on it are
     * refused), the user's own contacts, and the profile's last modify date.
     */
    public void loadDirectoryData() {
        String companyId = userInfo.companyId;
        String userId = userInfo.currentUser;
        // The base parameter list. The first two requests share it unchanged; the company phone
        // rules and black list copy it and add their own key, so it keeps only CompanyId.
        ArrayList<Pair<String, String>> company = new ArrayList<>();
        company.add(new Pair<>("CompanyId", companyId));

        LocationBaseRequest locations = new LocationBaseRequest(this, companyId, false);
        locations.listener = new ContactListenerStub(this);
        locations.sendJsonRequest(company, null, null);

        PhoneRuleRequest rules = new PhoneRuleRequest(this, companyId, false);
        rules.listener = new ContactListenerStub2(this);
        rules.sendJsonRequest(company, null, null);

        // The company code is the user's site code.
        AccountInfo voip = CallHelper.getVoipSettings(this);
        // An empty code is sent when there are no VoIP settings or they hold no site code.
        String siteCode = voip == null || voip.comSiteCode == null ? "" : voip.comSiteCode;
        CompanyPhoneRuleRequest phones = new CompanyPhoneRuleRequest(this, companyId, siteCode, false);
        phones.listener = new ContactListenerStub3(this);
        ArrayList<Pair<String, String>> companyAndCode = new ArrayList<>(company);
        companyAndCode.add(new Pair<>("CompanyCode", siteCode));
        phones.sendJsonRequest(companyAndCode, null, null);

        QueryWhoBlackListApi blackList = new QueryWhoBlackListApi(this, companyId, userId, false);
        // The request stores the list only while a listener is set; nothing is told to it.
        blackList.listener = new QueryWhoBlackListApi.WhoBlackListListener() {
        };
        ArrayList<Pair<String, String>> companyAndUser = new ArrayList<>(company);
        companyAndUser.add(new Pair<>("CampId", userId));
        blackList.sendJsonRequest(companyAndUser, null, null);

        // true: loaded in the background, without the loading dialog.
        MyFriendListRequest contacts = new MyFriendListRequest(this, companyId, userId, null, true);
        contacts.listener = new CallHistoryCallback(this);
        contacts.sendRequest();

        LastModifyDateRequest modified = new LastModifyDateRequest(this, userId);
        modified.listener = new MainCallbackHandler(this);
        modified.sendRequest(modified.url, null, null);
    }

    /** Asks the server for the latest version; auto is the check at start, false one the user asked for. */
    public void checkGooglePlayUpdate(boolean auto) {
        // The listener is set before the request is sent, so the answer always reaches
        // UpgradeDialogHost.
        app.api.AppVersionRequest request = new app.api.AppVersionRequest(this, getPackageName());
        UpgradeDialogHost host = new UpgradeDialogHost(this);
        host.auto = auto;
        request.listener = host;
        request.sendRequest(request.url, null, null);
    }

    /** Asks the server whether this app version has a notice to open. */
    public void checkMobileNotice() {
        String version = "";
        try {
            // Stays "" if the lookup fails, and is sent that way.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        app.api.MobileNoticeRequest request = new app.api.MobileNoticeRequest(this, getPackageName(), android.os.Build.BRAND, version, false);
        request.listener = new ShowUrlDialogHost(this);
        request.sendRequest(request.fullUrl, null, null);
    }

    /** The signed-in user's push token, once fetched, is registered with both push services. */
    public void registerPushToken(com.google.android.gms.tasks.Task<String> token) {
        // Both listeners sit on the same task, so each gets the token when fetching finishes; a
        // task that is already complete calls a newly added listener right away.
        token.addOnCompleteListener(new app.push.TokenRegistrationListener(new app.ui.SessionStore(this),
                new app.addressbook.PushNotificationHelper(), this));
        token.addOnCompleteListener(new app.push2.PushTokenListener(this, new app.addressbook.PushNotificationHelper()));
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        // Read again on every resume, so a change made on another screen shows when the user comes
        // back.
        doNotDisturb = isDoNotDisturb(this);
        updateDndIcon(doNotDisturb);
        // Each return to the screen checks that the account is valid and its password unchanged.
        if (!messagesLoaded) {
            // Set before the check starts, so a resume while a check is out does not start a
            // second one.
            messagesLoaded = true;
            AccountCheck check = new AccountCheck(this, userInfo.currentUser);
            check.listener = new AccountCheckCallback(this);
            check.start();
        }
        if (!statusLoaded) {
            // Same guard for the VoIP check, so only one is out at a time.
            statusLoaded = true;
            CallSetup.checkVoip(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent, so later getIntent calls see the newest one.
        setIntent(intent);
        handleIntent(intent, true);
    }

    /**
     * A chat address (chat:room id, from a chat notification) opens that room's chat window, once;
     * a call intent is dialed (see CallSetup.handleIntent), waiting for the SIP registration when asked to.
     */
    public void handleIntent(Intent intent, boolean waitForRegistration) {
        // Only a chat: URI takes this path, and the room id is the scheme-specific part; chat:42
        // opens room 42.
        if (intent != null && intent.getData() != null && "chat".equals(intent.getData().getScheme())) {
            startActivity(new Intent(this, com.syriza.cmp.chat.ChatWindowActivity.class)
                    .putExtra("ChatRoomID", intent.getData().getSchemeSpecificPart()));
            // Cleared so handling the same intent again does not open the room a second time.
            intent.setData(null);
            return;
        }
        CallSetup.handleIntent(this, intent, waitForRegistration);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so isInForeground is false from the start of pausing.
        foreground = false;
        super.onPause();
    }

    /** Signs out: stops the SIP service and returns to the login screen. */
    public void logout() {
        // Stops the SIP service first, then relaunches the launcher and closes this screen.
        stopService(new Intent(this, LinphoneService.class));
        LauncherActivity.relaunch(this, true);
        finish();
    }

    @Override
    public void onDestroy() {
        // Undoes CallSetup.start, and removes the chat listeners by the same events and context
        // they were added with.
        CallSetup.stop(this);
        for (String event : ChatRoomFragment.EVENTS) {
            ChatRoomManager.getInstance(this).removeContextListener(event, this);
        }
        // A newer MainActivity may already have set instance in its onCreate; only the screen
        // still referenced clears it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}

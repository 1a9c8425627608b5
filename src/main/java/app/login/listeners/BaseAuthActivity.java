/*
 * Base activity that runs the sign-in flow as a chain of startActivityForResult calls. route sends
 * an incomplete profile to LoginNewActivity (request 14); otherwise it either handles the current
 * intent or opens WelcomeNew2Activity (request 15). onActivityResult then moves between login,
 * activation (request 13) and welcome according to the result codes. All state lives in the shared
 * system preferences file and is reread on each call, so what the child activities write decides
 * the next step. The static logout clears session keys and cookies, may ask AccountManager to
 * remove the stored account, and then relaunches className with skipWelcome.
 */
package app.login.listeners;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.login.WelcomeNew2Activity;
import com.syriza.cmp.login.ActivateActivity;
import com.syriza.cmp.login.LoginNewActivity;

import app.account.AccountCallbacks;
import app.account.AccountUpdateCallback;
import app.config.PrefsUtil;
import app.intent.IntentInspector;
import app.model.LoginInfo;
import app.ui.SessionStore;

/**
 * 登入流程 activity 的共用基底:
 * 登出、依 profile 完整度路由到登入頁或歡迎頁、onActivityResult 的跨 activity 路由。
 */
public abstract class BaseAuthActivity extends Activity {

    /**
     * When true and the profile is complete, route passes the current intent to handleLoginIntent
     * instead of opening the welcome screen.
     */
    public boolean intentRouting;
    /**
     * Sent to the welcome screen as BackgroundResource; icon is sent the same way as Icon.
     */
    public int backgroundResource;
    public int icon;

    /**
     * Set in onCreate to the runtime class name; logout relaunches this class after clearing the
     * session.
     */
    public String className;

    /**
     * Works on any Context. Each key is committed with its own editor, so all four writes finish,
     * in order, before any cookies are touched.
     */
    public static void logout(Context context, final String className) {
        String packageName = context.getPackageName();
        SharedPreferences preferences =
                PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(packageName) ?
                        "com.syriza.cmp" : packageName, ".preference.system", context, Context.MODE_PRIVATE);

        // The in-memory user is cleared along with the stored current_user.
        SessionStore.currentUser = "";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_user", "");
        editor.commit();

        editor = preferences.edit();
        editor.putString("solutionid", "");
        editor.commit();

        editor = preferences.edit();
        editor.putBoolean("devicetoken_need_reg", true);
        editor.commit();

        editor = preferences.edit();
        editor.putLong("current_user_pwd_modify_date", 0l);
        editor.commit();

        // On older platform versions CookieSyncManager has to exist before CookieManager is used.
        // Failures here are ignored so the logout continues.
        try {
            CookieSyncManager.createInstance(context.getApplicationContext());
        }
        catch (Exception e) {
            ;
        }

        android.webkit.CookieManager cookieManager = null;
        try {
            cookieManager = android.webkit.CookieManager.getInstance();
        }
        catch (Exception e) {
            ;
        }

        // Removes both persistent and session cookies, then flush writes the emptied store.
        if (null != cookieManager) {
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
        }

        if (null != cookieManager) {
            cookieManager.flush();
        }

        // Cookies held by java.net's default handler are cleared too, but only when that handler
        // is a java.net.CookieManager; any other handler type is left alone.
        java.net.CookieHandler javaCookieManager = java.net.CookieHandler.getDefault();
        if (null != javaCookieManager && javaCookieManager instanceof java.net.CookieManager) {
            java.net.CookieStore cookieStore = ((java.net.CookieManager) javaCookieManager).getCookieStore();
            cookieStore.removeAll();
        }

        final Context finalContext = context;
        boolean startAccount = true;
        String account = preferences.getString("login_account", "");
        // Relaunches whatever the value of isSuccess; a null className skips the relaunch, so
        // logout then only clears state.
        final AccountCallbacks.AccountRemovalCallback accountCallback = new AccountCallbacks.AccountRemovalCallback() {
            @Override
            public void onAccountRemoved(boolean isSuccess) {
                if (null != className) {
                    Intent intent = new Intent();
                    intent.setClassName(finalContext, className);
                    intent.putExtra("skipWelcome", true);
                    finalContext.startActivity(intent);
                }
            }
        };

        // Account removal is tried only when login_account is non-empty and add_account is true.
        if (null != account && account.length() > 0) {
            packageName = context.getPackageName();
            preferences =
                    PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(packageName) ?
                            "com.syriza.cmp" : packageName, ".preference.system", context, Context.MODE_PRIVATE);
            if (preferences.getBoolean("add_account", false)) {
                AccountManager accountManager = AccountManager.get(context);
                // Uses the same account type that the picker in ChooseAccountClickListener filters
                // on.
                Account acc = new Account(account, "com.quanta.syriza.camp");
                try {
                    // 帶 remove 選項呼叫 updateCredentials,完成後由 callback 接續
                    Bundle options = new Bundle();
                    options.putBoolean("remove", true);
                    accountManager.updateCredentials(acc,
                            "Full access", options, null, new AccountUpdateCallback(accountCallback), null);
                    // Reached only if updateCredentials did not throw; the relaunch is then left
                    // to the AccountUpdateCallback wrapper.
                    startAccount = false;
                }
                catch (Exception e) {

                }

                // add_account is reset whether the request was accepted or threw.
                editor = preferences.edit();
                editor.putBoolean("add_account", false);
                editor.commit();
            }
        }

        // Runs when there is no stored account, when add_account is false, or when
        // updateCredentials threw; the relaunch then happens at once with isSuccess false.
        if (startAccount) {
            accountCallback.onAccountRemoved(false);
        }
    }

    /**
     * Uses the given bundle, or a new one when it is null, and overwrites the five display and
     * user keys in it with values from preferences. It then starts the welcome screen as request
     * 15.
     */
    public final void startWelcome(Bundle bundle) {
        String packageName = getPackageName();
        SharedPreferences preferences =
                getSharedPreferences(
                        ("com.syriza.cmp.freecall".equals(packageName) ?
                                "com.syriza.cmp" : packageName)
                                + ".preference.system", Context.MODE_PRIVATE);

        String currentUser = preferences.getString("current_user", "");
        String companyId = preferences.getString("companyid", "");

        Intent intent = new Intent(this, WelcomeNew2Activity.class);
        if (null == bundle) {
            bundle = new Bundle();
        }

        bundle.putInt("BackgroundResource", backgroundResource);
        bundle.putInt("Icon", icon);
        bundle.putString("ProductId", null);
        bundle.putString("CurrentUser", currentUser);
        bundle.putString("CompanyID", companyId);

        intent.putExtras(bundle);

        startActivityForResult(intent, 15);
    }

    /** 由 prefs 中已存的登入資訊重建 bundle 後路由 */
    public final void routeFromSavedLogin() {
        // Builds a LoginInfo only if at least one of the four text fields is non-empty; account
        // and date alone do not count. Example: with only login_account set, info stays null and
        // route(null) runs.
        String packageName = getPackageName();
        SharedPreferences preferences =
                getSharedPreferences(
                        ("com.syriza.cmp.freecall".equals(packageName) ?
                                "com.syriza.cmp" : packageName)
                                + ".preference.system", Context.MODE_PRIVATE);

        String shortDescription = preferences.getString("login_sd", "");
        String longDescription = preferences.getString("login_ld", "");
        String companyLogo = preferences.getString("login_company_logo", "");
        String companyName = preferences.getString("login_company_name", "");
        String account = preferences.getString("login_account", "");
        long loginDate = preferences.getLong("login_date", 0l);

        LoginInfo info = null;
        if (shortDescription.length() > 0 || longDescription.length() > 0
                || companyLogo.length() > 0 || companyName.length() > 0) {
            info = new LoginInfo(shortDescription, longDescription, companyLogo, companyName, account, loginDate);
        }

        if (null != info) {
            route(info.toBundle());
        }
        else {
            route(null);
        }
    }

    /**
     * The three branches are checked in order: an incomplete profile wins over intentRouting,
     * which wins over the welcome screen. A null bundle is accepted in every branch.
     */
    public final void route(Bundle bundle) {
        if (isProfileIncomplete()) {
            // profile 不完整:先進登入頁
            Intent intent = new Intent(this, LoginNewActivity.class);
            if (null != bundle) {
                intent.putExtras(bundle);
            }
            startActivityForResult(intent, 14);
        }
        else if (intentRouting) {
            // bundle 不使用,改以目前 intent 處理
            handleLoginIntent(getIntent());
        }
        else {
            // 否則進歡迎頁
            startWelcome(bundle);
        }
    }

    /** 登入後 profile 是否不完整 (current_user / companyid 為空,或姓名未設) */
    public final boolean isProfileIncomplete() {
        // Names are checked for null, not for empty, so an empty chinese_name still counts as set.
        // Example: current_user and companyid non-empty, chinese_name empty and english_name
        // absent gives true, because english_name is null.
        String packageName = getPackageName();
        SharedPreferences prefs =
                getSharedPreferences(
                        ("com.syriza.cmp.freecall".equals(packageName) ?
                                "com.syriza.cmp" : packageName)
                                + ".preference.system", Context.MODE_PRIVATE);
        String curUser = prefs.getString("current_user", "");
        String cmpId = prefs.getString("companyid", "");
        String cName = prefs.getString("chinese_name", null);
        String eName = prefs.getString("english_name", null);
        return TextUtils.isEmpty(curUser) || TextUtils.isEmpty(cmpId) || cName == null || eName == null;
    }

    /**
     * Handles request codes 12 to 15 and passes any other code to super. Within each request, a
     * result code not listed is ignored and this activity stays on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == RESULT_OK) {
                // Rebuilds the bundle from the login_* keys stored by activation or login, then
                // routes again.
                routeFromSavedLogin();
            }
        }
        else if (requestCode == 13) {
            // ACTIVATE
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == RESULT_OK) {
                // data is dereferenced here; its extras may be null, which route accepts.
                route(data.getExtras());
            }
        }
        else if (requestCode == 14) {
            // LOGIN
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == RESULT_OK) {
                // After a successful login the flow goes straight to welcome, without the profile
                // check that route would make.
                startWelcome(data.getExtras());
            }
            else if (resultCode == 1) {
                // Result 1 from login opens activation with login's extras, and its result comes
                // back as request 13.
                Bundle bundle = data.getExtras();

                Intent intent = new Intent(this, ActivateActivity.class);
                if (null != bundle) {
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, 13);
            }
        }
        else if (requestCode == 15) {
            // WELCOME
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == 1) {
                // 登出
                BaseAuthActivity launcher = (LauncherActivity) this;
                LauncherActivity.clearSessionPrefs(launcher);
                BaseAuthActivity.logout(launcher, launcher.className);
                finish();
            }
            else if (resultCode == RESULT_OK) {
                // Once welcome is accepted, the flow continues with the intent this activity was
                // started with.
                handleLoginIntent(getIntent());
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before any routing so that logout can relaunch this same class.
        this.className = this.getClass().getName();
    }

    /**
     * 新 intent 為登入 intent 且 profile 完整時,交給 handleLoginIntent 處理。
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Other intents, and login intents that arrive while the profile is incomplete, are
        // ignored here.
        if (IntentInspector.isLoginIntent(intent) && !isProfileIncomplete()) {
            handleLoginIntent(intent);
        }
    }

    /** 以登入 intent 進行後續處理 */
    public abstract void handleLoginIntent(Intent intent);
}

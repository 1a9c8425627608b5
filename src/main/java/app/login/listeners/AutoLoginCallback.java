/*
 * Handles the JwtTokenTask result on the welcome screen. A new token is stored, then AccountCheck
 * runs with an AccountCheckCallback, so the account and password checks happen only after a token
 * is obtained. Without a token the outcome depends on tokenRequired, which is set when this
 * listener is built.
 */
package app.login.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.WelcomeNew2Activity;

import java.util.Date;

import app.auth.AccountCheck;
import app.auth.JwtTokenTask;
import app.ui.SessionStore;

/**
 * WelcomeNew2Activity 的 token 取得結果 listener:
 * 取得新 token 時存下並檢查帳號;失敗時視是否已有 token 決定提示重新登入或繼續。
 */
public class AutoLoginCallback implements JwtTokenTask.TokenResultListener {

    public final WelcomeNew2Activity activity;
    /** True when no stored token exists, so the welcome screen cannot go on without a new one. */
    public final boolean tokenRequired;

    public AutoLoginCallback(WelcomeNew2Activity activity, boolean tokenRequired) {
        this.activity = activity;
        this.tokenRequired = tokenRequired;
    }

    /**
     * A new token is stored with its expiry the way a password login stores it, then the account
     * is checked. When only an expired token could not be renewed, the welcome screen still
     * completes; with no token at all the user is asked to log in again.
     */
    @Override
    public void onTokenResult(Context context, String accessToken, int expiresIn, String errorMessage) {
        // Results that arrive after the screen is destroyed or finishing are dropped, so no dialog
        // or check starts for a window going away.
        if (activity.destroyed || activity.isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(accessToken)) {
            String packageName = activity.getPackageName();
            // This maps the package to the same preference file name that AccountCheckCallback
            // uses.
            if ("com.syriza.cmp.freecall".equals(packageName)) {
                packageName = "com.syriza.cmp";
            }
            SharedPreferences preferences = activity.getSharedPreferences(packageName + ".preference.system", Context.MODE_PRIVATE);
            // The token goes to SessionStore.sessionKey for the running process and to the
            // preferences for later starts.
            SessionStore.sessionKey = accessToken;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_token", accessToken);
            // The expiry is an absolute time in milliseconds. For example, expiresIn 3600 gives
            // now plus 3,600,000. The 1000L keeps the product a long, where an int product would
            // overflow for large expiresIn.
            editor.putLong("user_token_expire_date", new Date().getTime() + 1000L * expiresIn);
            // commit writes the token synchronously, before the account check starts.
            editor.commit();

            AccountCheck accountCheck = new AccountCheck(activity, activity.currentUser);
            accountCheck.listener = new AccountCheckCallback(activity);
            // The listener is set before start, so the check result always has a handler.
            accountCheck.start();
        } else if (!tokenRequired) {
            // A variant that first checks its own services finishes the step itself.
            if (!activity.isReady()) {
                activity.completeWelcome();
            }
        } else {
            String text = activity.getString(R.string.login_failed);
            if (!TextUtils.isEmpty(errorMessage)) {
                // The server message, when present, follows the login-failed text on a new line;
                // an empty message leaves only the generic text.
                text = text + "\n" + errorMessage;
            }
            // Not cancelable, so the user must pick logout or cancel.
            new AlertDialog.Builder(activity)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_re_login)
                    .setMessage(text)
                    .setPositiveButton(R.string.title_logout, new WelcomeLogoutPromptListener(activity))
                    .setNegativeButton(R.string.cancel, new WelcomeQuitListener(activity))
                    .setCancelable(false)
                    .show();
        }
    }
}

/*
 * Handles an AccountCheck result on the welcome screen in order. An invalid account flag, then a
 * password date newer than the stored one, each shows a re-login dialog and stops. Any other
 * outcome completes the welcome step unless the activity reports itself ready.
 */
package app.login.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.WelcomeNew2Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.auth.AccountCheck;

/**
 * WelcomeNew2Activity 的帳號檢查結果 listener:
 * 帳號失效或密碼已變更時提示重新登入,否則完成歡迎頁。
 */
public class AccountCheckCallback implements AccountCheck.PasswordCheckCallback {

    public final WelcomeNew2Activity activity;

    public AccountCheckCallback(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    /**
     * A missing answer (null values) does not stop the welcome screen. The first password date
     * seen becomes the baseline; a later one means the password was changed elsewhere.
     */
    @Override
    public void onCheckResult(String validFlag, String passwordModifyDate) {
        // Results that arrive after the screen is destroyed or finishing are dropped, so no dialog
        // is built on a window that is going away.
        if (activity.destroyed || activity.isFinishing()) {
            return;
        }
        if (validFlag != null && passwordModifyDate != null) {
            // Any flag except Y, in any letter case, means invalid. For example, "y" passes, while
            // "N" or "" shows the dialog.
            if (!"Y".equalsIgnoreCase(validFlag)) {
                new AlertDialog.Builder(activity)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_re_login)
                        .setMessage(R.string.alert_message_invalid_account)
                        .setPositiveButton(R.string.title_logout, new WelcomeLogoutAlertListener(activity))
                        .setNegativeButton(R.string.cancel, new WelcomeDismissListener(activity))
                        .setCancelable(false)
                        .show();
                return;
            }

            boolean pwdValid = true;
            try {
                // A fixed pattern and US locale keep parsing independent of the device's language
                // settings.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(passwordModifyDate);
                String packageName = activity.getPackageName();
                // The preference file is named after the package, with one package name replaced
                // by a shorter one. AutoLoginCallback builds the token preferences' file name the
                // same way.
                SharedPreferences sp = activity.getSharedPreferences(("com.syriza.cmp.freecall".equals(packageName)
                        ? "com.syriza.cmp" : packageName) + ".preference.system", Context.MODE_PRIVATE);
                // 0 means no baseline has been stored yet.
                long modifyDate = sp.getLong("current_user_pwd_modify_date", 0);
                if (modifyDate <= 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("current_user_pwd_modify_date", date.getTime());
                    // commit writes at once, so the baseline is saved before the screen moves on.
                    editor.commit();
                } else if (date.after(new Date(modifyDate))) {
                    pwdValid = false;
                    // the new date becomes the baseline, so the dialog shows once per change
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("current_user_pwd_modify_date", date.getTime());
                    editor.commit();
                }
            } catch (Exception e) {
                // an unreadable date counts as unchanged
            }

            // Reached only with both values present and a Y flag; a password change shows its own
            // dialog and stops.
            if (!pwdValid) {
                new AlertDialog.Builder(activity)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_re_login)
                        .setMessage(R.string.alert_message_password_changed)
                        .setPositiveButton(R.string.title_logout, new WelcomeLogoutDialogListener(activity))
                        .setNegativeButton(R.string.cancel, new WelcomeExitListener(activity))
                        .setCancelable(false)
                        .show();
                return;
            }
        }

        // A variant that first checks its own services finishes the step itself.
        if (!activity.isReady()) {
            activity.completeWelcome();
        }
    }
}

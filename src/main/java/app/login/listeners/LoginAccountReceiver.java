/*
 * Collects result extras from login-info broadcasts into LoginNewActivity.receiverResults, one
 * bundle per call, each in the first empty slot. When the call fills the last slot, it picks the
 * bundle with the newest LoginDate and copies its login fields into the shared system preferences.
 * If the activity is not destroyed, it also merges that bundle into the activity's intent and
 * applies the company info while the account field is blank.
 */
package app.login.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syriza.cmp.login.LoginNewActivity;

import app.config.PrefsUtil;

/**
 * 收集登入資訊廣播的 result extras;最後一格填入時,
 * 取登入日期最新的一筆存入 prefs 並套用到 LoginNewActivity。
 */
public class LoginAccountReceiver extends BroadcastReceiver {

    public final LoginNewActivity activity;

    public LoginAccountReceiver(LoginNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing result extras are stored as an empty bundle, so a slot is still used and every
        // slot is non-null by the time selection runs.
        Bundle bundle = this.getResultExtras(false);
        if (null == bundle) {
            bundle = new Bundle();
        }

        LoginNewActivity activity = this.activity;
        int i = 0;
        // Stops at the first null slot; if every slot is already full, i ends at the array length
        // and nothing below runs.
        for (; i < activity.receiverResults.length; i++) {

            if (null == activity.receiverResults[i]) {

                activity.receiverResults[i] = bundle;

                break;
            }
        }

        // Only the call that fills the final slot does the selection; earlier calls only store.
        // Example: with three slots, the third call fills index 2 and triggers it.
        if (i == activity.receiverResults.length - 1) {
            long date = 0l;
            Bundle selectedBundle = null;
            for (Bundle b : activity.receiverResults) {
                long d = b.getLong("LoginDate", 0l);
                // The first bundle is always taken as the starting pick, and strict greater-than
                // keeps the earlier bundle on a tie. Example: dates 5, 9, 9 select the second
                // bundle.
                if (null == selectedBundle || d > date) {
                    selectedBundle = b;
                    date = d;
                }
            }

            if (null != selectedBundle) {
                String packageName = context.getPackageName();
                SharedPreferences preferences =
                        PrefsUtil.openPrefs(
                                "com.syriza.cmp.freecall".equals(packageName) ?
                                        "com.syriza.cmp" : packageName,
                                ".preference.system", context, Context.MODE_PRIVATE);

                String shortDescription = selectedBundle.getString("LoginShortDescription");
                String longDescription = selectedBundle.getString("LoginLongDescription");
                String companyLogo = selectedBundle.getString("CompanyLogoPath");
                String companyName = selectedBundle.getString("CompanyName");
                String account = selectedBundle.getString("LoginAccount");
                long loginDate = selectedBundle.getLong("LoginDate");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("login_sd", shortDescription);
                editor.putString("login_ld", longDescription);
                editor.putString("login_company_logo", companyLogo);
                editor.putString("login_company_name", companyName);
                editor.putString("login_account", account);
                editor.putLong("login_date", loginDate);
                editor.commit();

                // Preferences are written even after the activity is destroyed; only the intent
                // and UI updates are skipped.
                if (!activity.destroyed) {
                    activity.getIntent().putExtras(selectedBundle);

                    // Company info is applied only while the account field is empty, so text
                    // already typed is not overwritten.
                    if (activity.accountInput.getText().toString().trim().length() <= 0) {
                        activity.applyCompanyInfo(selectedBundle);
                    }
                }
            }
        }
    }
}

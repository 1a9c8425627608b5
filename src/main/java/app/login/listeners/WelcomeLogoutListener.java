/*
 * Dialog button handler that writes notify_logout as false to the shared system preferences and
 * finishes the welcome screen with result code 1, for any button index.
 */
package app.login.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syriza.cmp.login.WelcomeNew2Activity;

/**
 * Dialog 的「登出」:清除 notify_logout 旗標,以 result 1 結束歡迎頁。
 */
public class WelcomeLogoutListener implements DialogInterface.OnClickListener {

    public final WelcomeNew2Activity activity;

    public WelcomeLogoutListener(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context context = activity;
        String packageName = context.getPackageName();
        SharedPreferences preferences = context.getSharedPreferences(("com.syriza.cmp.freecall".equals(packageName) ? "com.syriza.cmp" : packageName) + ".preference.system", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("notify_logout", false);
        preferenceEditor.commit();

        // In BaseAuthActivity's request 15 branch, result 1 triggers clearing the session prefs
        // and logout; commit has already stored the flag.
        activity.setResult(1);
        activity.finish();
    }
}

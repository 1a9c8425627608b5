/*
 * Dialog button handler that ends the welcome screen as a logout. It clears notify_logout in the
 * shared system preferences and then finishes with result code 1, whatever button index is passed.
 */
package app.login.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syriza.cmp.login.WelcomeNew2Activity;

/**
 * Dialog 的「登出」:清除 notify_logout 旗標,以 result 1 結束歡迎頁。
 * 與 WelcomeLogoutListener 邏輯相同。
 */
public class WelcomeLogoutAlertListener implements DialogInterface.OnClickListener {

    public final WelcomeNew2Activity activity;

    public WelcomeLogoutAlertListener(WelcomeNew2Activity activity) {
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

        // BaseAuthActivity's request 15 branch treats result 1 as logout; the flag is committed
        // first, so it is stored before that branch clears the session.
        activity.setResult(1);
        activity.finish();
    }
}

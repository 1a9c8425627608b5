/*
 * Opens the system account chooser, filtered to one account type, when the choose-account button
 * is clicked. It records the start time on LoginNewActivity and then launches the chooser with
 * request code 0.
 */
package app.login.listeners;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.syriza.cmp.login.LoginNewActivity;

/**
 * 「選擇帳號」按鈕的點擊 listener:記下開始時間並開啟系統帳號選擇畫面。
 */
public class ChooseAccountClickListener implements View.OnClickListener {

    public final LoginNewActivity activity;

    public ChooseAccountClickListener(LoginNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LoginNewActivity activity = this.activity;
        int HANDLE_LOGIN_RESULT = LoginNewActivity.ZERO;
        {
            Intent intent = null;
            // API 23 and later use the overload without the boolean flag; older versions pass true
            // to the older overload.
            if (Build.VERSION.SDK_INT >= 23) {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.quanta.syriza.camp"}, null, null, null, null);
            } else {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.quanta.syriza.camp"}, true, null, null, null, null);
            }

            // The time is stamped just before the chooser starts.
            activity.accountPickStartTime = System.currentTimeMillis();
            activity.startActivityForResult(intent, 0);
        }
    }
}

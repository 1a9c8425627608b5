/*
 * Completes a password login for LoginNewActivity. A non-null LoginInfo is stamped with the
 * activity's loginAccount and the current time, saved under the login_* preference keys and
 * returned as RESULT_OK extras. A null LoginInfo still returns RESULT_OK, with an intent that has
 * no extras. The activity finishes unless ensureStoragePermission returned false.
 */
package app.login.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syriza.cmp.login.LoginNewActivity;

import java.util.Date;

import app.auth.ActivateRequest;
import app.model.LoginInfo;

/**
 * LoginNewActivity 的登入結果 listener:
 * 存下登入資訊,以 RESULT_OK 回傳結果,必要時結束 activity。
 */
public class LoginResultListener implements ActivateRequest.LoginResultCallback {

    public final LoginNewActivity activity;

    public LoginResultListener(LoginNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoginResult(final String companyId, LoginInfo info) {
        // account and date are filled in before saving, so both the stored and the returned values
        // carry them.
        if (null != info) {
            info.account = activity.loginAccount;
            info.date = new Date().getTime();
        }

        // ensureStoragePermission 回傳 false 時,setResult 後不 finish
        boolean shouldFinish = true;
        LoginNewActivity activity = this.activity;
        int LOADING_LAST = LoginNewActivity.ZERO;
        {
            if (null != info) {

                String packageName = activity.getPackageName();
                SharedPreferences preferences =
                        activity.getSharedPreferences(
                                ("com.syriza.cmp.freecall".equals(packageName) ?
                                        "com.syriza.cmp" : packageName)
                                        + ".preference.system", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("login_sd", info.shortDescription);
                editor.putString("login_ld", info.longDescription);
                editor.putString("login_company_logo", info.companyLogo);
                editor.putString("login_company_name", info.companyName);
                editor.putString("login_account", info.account);
                editor.putLong("login_date", info.date);
                editor.commit();

                // Reached only for non-null info; with null info, shouldFinish stays true.
                shouldFinish = activity.ensureStoragePermission(info, true);
            }

            // The progress is dismissed on both paths, before the result is set.
            activity.dismissProgress();

            Intent result_intent = new Intent();
            if (null != info) {
                result_intent.putExtras(info.toBundle());
            }
            // RESULT_OK is set even for null info; BaseAuthActivity's request 14 branch then calls
            // startWelcome with null extras, which it replaces with a new bundle.
            activity.setResult(Activity.RESULT_OK, result_intent);

            if (shouldFinish) {
                activity.finish();
            }
        }
    }
}

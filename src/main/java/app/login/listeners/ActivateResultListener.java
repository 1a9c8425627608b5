/*
 * Handles the result of an activation request for ActivateActivity. A non-null LoginInfo is saved
 * under the login_* keys of the shared system preferences. The activity's progress dialog is then
 * dismissed and cleared, and the info goes back to the caller as a RESULT_OK bundle with
 * isFromActivate and companyId added before the activity finishes. A null LoginInfo dismisses the
 * same dialog and shows a long, centred failure toast, and the activity stays open.
 */
package app.login.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.ActivateActivity;

import app.auth.ActivateRequest;
import app.model.LoginInfo;

/**
 * ActivateActivity 的啟用結果 listener:
 * 成功時存下登入資訊並以 RESULT_OK 結束 activity,失敗時顯示提示。
 */
public class ActivateResultListener implements ActivateRequest.LoginResultCallback {

    /**
     * The activity whose dialog, preferences and result this listener drives; it is fixed at
     * construction.
     */
    public final ActivateActivity activity;

    public ActivateResultListener(ActivateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoginResult(final String companyId, final LoginInfo loginInfo) {
        final ActivateActivity activity = this.activity;
        if (null != loginInfo) {

            String packageName = activity.getPackageName();
            // The file name swaps one specific package name for a shorter prefix and otherwise
            // uses the running package. The same expression is used in the other listeners, so
            // they all read and write one file.
            SharedPreferences preferences =
                    activity.getSharedPreferences(
                            ("com.syriza.cmp.freecall".equals(packageName) ?
                                    "com.syriza.cmp" : packageName)
                                    + ".preference.system", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("login_sd", loginInfo.shortDescription);
            editor.putString("login_ld", loginInfo.longDescription);
            editor.putString("login_company_logo", loginInfo.companyLogo);
            editor.putString("login_company_name", loginInfo.companyName);
            editor.putString("login_account", loginInfo.account);
            editor.putLong("login_date", loginInfo.date);
            // commit() writes synchronously, so these keys are stored before the result is
            // delivered; routeFromSavedLogin later reads them back.
            editor.commit();

            Dialog progressDialog = activity.progressDialog;
            if (null != progressDialog) {
                progressDialog.dismiss();
                // Nulling the field stops a later callback from dismissing the same dialog a
                // second time.
                activity.progressDialog = null;
            }

            Intent result_intent = new Intent();

            Bundle bundle = loginInfo.toBundle();
            // These extras reach BaseAuthActivity.onActivityResult, which hands them to route for
            // request 13.
            bundle.putBoolean("isFromActivate", true);
            bundle.putString("companyId", companyId);

            result_intent.putExtras(bundle);
            activity.setResult(Activity.RESULT_OK, result_intent);
            activity.finish();
        }
        else {
            Dialog progressDialog = activity.progressDialog;
            if (null != progressDialog) {
                progressDialog.dismiss();
                activity.progressDialog = null;
            }

            // The toast uses the application context, and the activity is not finished on failure.
            Toast t = Toast.makeText(activity.getApplicationContext(), R.string.activate_failed, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

}

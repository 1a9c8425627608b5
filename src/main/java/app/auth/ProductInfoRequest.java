/*
 * Handles the product-info reply for the WelcomeNew2Activity reached through a WelcomeCallback. On
 * a connection failure a dialog offers only closing. A reply with a solution id stores it in the
 * system preferences and calls autoLogin. Any other reply, including a non-"0" code, shows the
 * not-effective-account dialog, which lets the user log out or close.
 */
package app.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.WelcomeNew2Activity;

import org.json.JSONObject;

import api.ApiResponse;
import app.login.listeners.WelcomeCallback;
import app.login.listeners.WelcomeCloseListener;
import app.login.listeners.WelcomeLogoutListener;

/**
 * Asks which solution of the company the product belongs to. A solution id is stored as
 * "solutionid" and the welcome screen goes on to auto-login; without one the account cannot use
 * the product, and the user may log out or close.
 */
public class ProductInfoRequest extends CoreRequest {

    /** Marker for the holder of the WelcomeNew2Activity the response is shown in. */
    public interface ResultCallback {
    }

    public String productId;
    public String companyId;
    public ResultCallback listener;

    public ProductInfoRequest(Context context, String productId, String companyId) {
        super(context, "CAMPApp/GetProductInfo");
        this.productId = productId;
        this.companyId = companyId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if (!(listener instanceof WelcomeCallback)) {
            return;
        }
        WelcomeNew2Activity activity = ((WelcomeCallback) listener).activity;
        // A destroyed or finishing screen gets no dialog at all.
        if (activity.destroyed || activity.isFinishing()) {
            return;
        }

        // The dialog cannot be cancelled, so OK and the close listener are the only way out.
        if (response == null || response.first != 200) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.error_message_connect_failed)
                    .setPositiveButton(R.string.ok, new WelcomeCloseListener(activity))
                    .setCancelable(false)
                    .show();
            return;
        }

        ApiResponse reply = ApiResponse.of(response.second);
        String message = reply == null ? null : reply.message;
        JSONObject item = reply == null ? null : reply.okData();
        // A non-success code leaves item null, and a missing SolutionId reads as ""; either way
        // the else branch below runs, showing the server's message when there is one.
        String solutionId = item == null ? null : item.optString("SolutionId");

        if (!TextUtils.isEmpty(solutionId)) {
            String packageName = activity.getPackageName();
            // Same mapping as in PushNotificationHelper, so the push code reads the preference
            // file written here.
            if ("com.syriza.cmp.freecall".equals(packageName)) {
                packageName = "com.syriza.cmp";
            }
            SharedPreferences.Editor editor = activity.getSharedPreferences(packageName + ".preference.system", Context.MODE_PRIVATE).edit();
            editor.putString("solutionid", solutionId);
            // commit writes synchronously, so autoLogin already sees "solutionid".
            editor.commit();

            activity.autoLogin();
        } else {
            // The dialog cannot be cancelled, so the user must choose between logging out and
            // closing.
            new AlertDialog.Builder(activity)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_not_effective_account)
                    .setMessage(TextUtils.isEmpty(message) ? activity.getString(R.string.alert_message_not_effective_account) : message)
                    .setPositiveButton(R.string.title_logout, new WelcomeLogoutListener(activity))
                    .setNegativeButton(R.string.cancel, new WelcomeCloseListener(activity))
                    .setCancelable(false)
                    .show();
        }
    }
}

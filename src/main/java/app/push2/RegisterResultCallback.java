/*
 * Receives the outcome of one device registration for a fixed token and user. It opens the system
 * preferences under the same company id mapping as the token listener. On success it passes the
 * token under "devicetoken", the key the listener reads as the stored token. In either case it
 * logs a Push event naming the outcome and token.
 */
package app.push2;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pushservice.k_2;

import app.api.RegisterDeviceRequest;
import app.ui.AnalyticsLogger;
import app.config.PrefsUtil;

public class RegisterResultCallback implements RegisterDeviceRequest.RegisterDeviceListener {

    public final String token;

    public final String userId;

    public RegisterResultCallback(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    @Override
    public void onRegistered(Context ctx,
            boolean registered) {
        String companyId = ctx.getPackageName();
        String freeCallPackageId = "com.syriza.cmp.freecall";
        if(freeCallPackageId.equals(companyId)) {
            companyId = "com.syriza.cmp";
        }

        SharedPreferences prefs = PrefsUtil.openPrefs(companyId, ".preference.system", ctx,
                Context.MODE_PRIVATE);
        if (registered == true) {
            k_2.a(prefs, "devicetoken", token);
        }
        // The event name is chosen from the flag, so success and failure are both logged.
        AnalyticsLogger.logEvent(ctx, userId, "Push", registered == true ? "RegisterSuccess" : "RegisterFailed", token);

    }

}

/*
 * Handles the result of a device registration. On success, the new token is passed to k_2.a under
 * the devicetoken key, which PushMessageService reads as the old token. A Push analytics event is
 * logged for both success and failure, with the token included.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.RegisterDeviceRequest.RegisterDeviceListener;
import app.config.PrefsUtil;
import app.ui.AnalyticsLogger;

import com.baidu.android.pushservice.k_2;

public class RegisterCallback implements RegisterDeviceListener {

    public final String pushToken;
    public final String userId;

    public RegisterCallback(String pushToken, String userId) {
        this.pushToken = pushToken;
        this.userId = userId;
    }

    @Override
    public void onRegistered(Context context, boolean result) {
        String packageName = context.getPackageName();
        String keyName = "com.syriza.cmp.freecall".equals(packageName) ? "com.syriza.cmp" : packageName;

        SharedPreferences prefs = PrefsUtil.openPrefs(keyName, ".preference.system", context, Context.MODE_PRIVATE);
        // A failed registration leaves the stored devicetoken value untouched.
        if (result)
            k_2.a(prefs, "devicetoken", pushToken);

        AnalyticsLogger.logEvent(context, userId, "Push", result ? "RegisterSuccess" : "RegisterFailed", pushToken);
    }
}

/*
 * Handles the end of device registration: on success it writes the push token into the system
 * preferences, and in every case it reports the result with the account id and token. Only the
 * token and account id are kept from the constructor.
 */
package app.addressbook;

import android.content.Context;

import app.api.RegisterDeviceRequest;
import app.config.PrefsUtil;

import com.syriza.cmp.freecall.BaiduPushMessageReceiver;

public class BaiduTokenCallbackB implements RegisterDeviceRequest.RegisterDeviceListener
{
    /**
     * Token tied to this registration; it is written to prefs only on success but is always
     * reported.
     */
    public final String token;
    public final String accountId;

    public BaiduTokenCallbackB(BaiduPushMessageReceiver receiver, String token, String accountId)
    {
        this.token = token;
        this.accountId = accountId;
    }

    @Override
    public void onRegistered(Context context, boolean success)
    {
        if (success)
        {
            String packageName = context.getPackageName();
            // Under the com.syriza.cmp.freecall package, the prefs open under com.syriza.cmp
            // instead; any other package name is used as is.
            if ("com.syriza.cmp.freecall".equals(packageName))
            {
                packageName = "com.syriza.cmp";
            }

            // PrefsUtil opens the preferences from the package name and .preference.system with
            // mode 0. k_2.a receives them with the devicetoken_baidu key and the token.
            com.baidu.android.pushservice.k_2.a(PrefsUtil.openPrefs(packageName, ".preference.system", context, 0),
                    "devicetoken_baidu", token);
        }

        // This call is reached whether success is true or false, so failures are reported too.
        CallHelper.reportPushRegistration(context, accountId, success, token);
    }
}

/*
 * Fetches the SIP password for an account on first login and stores it encrypted. Once it is
 * stored, it starts the service with a RegisterCallback. The listener must be a ConnectCallback
 * whose activity is a WelcomeNew2Activity; if that activity is already destroyed, the reply is
 * dropped silently. Any failure to get or store the password ends in a long toast asking the user
 * to reopen the app.
 */
package freecall.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.freecall.login.WelcomeNew2Activity;
import com.syriza.cmp.library.FileUtils;

import app.ralrivio.ServiceStarter;
import app.ui.UserPreferences;
import app.addressbook.PreferenceWriter;
import app.push2.PushPreferences;
import callbacks.ConnectCallback;
import callbacks.RegisterCallback;

import org.json.JSONObject;

public class FirstLoginRequest extends FreeCallBaseRequest {
    public interface Listener {

    }

    public Context context;
    public String accountId;
    public Listener listener;

    public FirstLoginRequest(Context context, String accountId, boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/FirstLogin", serial);
        this.context = context;
        this.accountId = accountId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            String haResult = null;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    String message = json.getString("message");
                    String data = json.getString("data");
                    // Empty data leaves item null, so a "0" code throws on item.getString and
                    // haResult stays null.
                    JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;

                    if (code.equals("0")) {
                        String pd = item.getString("Password");
                        haResult = pd;
                    } else {
                        Log.v("API_FirstLogin", message);
                    }
                } catch (Exception e) {

                }
            }
            ConnectCallback callback = (ConnectCallback)listener;
            WelcomeNew2Activity p = callback.activity;
            if (!p.destroyed) {
                // An empty password string is treated the same as a missing one.
                if (haResult != null && haResult.length() > 0) {
                    UserPreferences prefs = new PushPreferences(context);
                    boolean stored = false;
                    // FileUtils.encrypt takes a string resource and the password. A null result
                    // skips storing and leads to the error toast.
                    byte[] data = FileUtils.encrypt(context.getString(R.string.ki), haResult);
                    if (data != null) {
                        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                        String pd = Base64.encodeToString(data, Base64.NO_WRAP);
                        // The result of the synchronous write decides the next step, so the
                        // service is started only once the value is known to be saved.
                        stored = PreferenceWriter.putStringSync(prefs.preferences, "fc_sip_pd", pd);
                    }
                    if (stored) {
                        new ServiceStarter().startWhenReady(p, new RegisterCallback(p));
                    } else {
                        Toast.makeText(context, context.getString(R.string.error_message_get_sip_pd_failed) + context.getString(R.string.error_message_reopen_app), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.error_message_get_sip_pd_failed) + context.getString(R.string.error_message_reopen_app), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

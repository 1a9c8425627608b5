/*
 * Sends a do-not-disturb change to the server and applies the outcome to the settings screen that
 * issued it. The listener must be a PreferenceHolder. On success its enabled value is saved
 * locally, its activity result is set to OK and an analytics event is logged. On failure a toast
 * is shown and the switch is flipped back.
 */
package freecall.api;

import android.app.Activity;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.ui.AnalyticsLogger;
import app.addressbook.PreferenceHolder;
import app.push2.PushPreferences;

import org.json.JSONObject;

public class DoNotDisturbRequest extends FreeCallBaseRequest {
    public interface Listener {
    }

    public Context context;
    public String accountId;
    public boolean doNotDisturb;
    public Listener listener;

    public DoNotDisturbRequest(Context context, String accountId, boolean doNotDisturb, boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/ChangeDoNotDisturb", serial);
        this.context = context;
        this.accountId = accountId;
        this.doNotDisturb = doNotDisturb;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            boolean success = false;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    String message = json.getString("message");
                    // The value is read only so that a reply without a data key counts as a
                    // failure.
                    json.getString("data");

                    if (code.equals("0")) {
                        success = true;
                    } else {
                        Log.v("API_ChangeDoNotDisturb", message);
                    }
                } catch (Exception e) {

                }
            }
            // Both the saved value and the revert use holder.enabled, not the doNotDisturb field.
            PreferenceHolder holder = (PreferenceHolder) this.listener;
            if (success) {
                new PushPreferences(context).setCallDnd(holder.enabled);
                holder.activity.setResult(Activity.RESULT_OK);
                AnalyticsLogger.logEvent(context, holder.key, "OpenView", "DoNotDisturb", holder.enabled ? "1" : "0");
            } else {
                // After the toast the switch is set to the opposite of holder.enabled, undoing the
                // toggle the server did not accept. For example, enabled true leaves the switch
                // unchecked.
                Toast.makeText(context, R.string.update_fail, Toast.LENGTH_SHORT).show();
                ((SwitchPreference) holder.preference).setChecked(!holder.enabled);
            }
        }
    }
}

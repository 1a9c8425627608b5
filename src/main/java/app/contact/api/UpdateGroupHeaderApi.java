/*
 * Carries a group rename for Phonebook/UpdateGroupHearderInfo and reports a boolean outcome to a
 * listener. onResponse takes success from the data object's result field when code is "0". A null
 * response also shows a connection-failed toast. Every path calls the listener exactly once when
 * one is set.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONObject;

public class UpdateGroupHeaderApi extends FreeCallBaseRequest {
    public static interface UpdateGroupHeaderListener {
        public void onGroupUpdated(Context context, boolean success);
    }
    public UpdateGroupHeaderListener listener;
    public Context context;

    public String loginKey;
    public String companyId;
    public String campId;
    public String groupId;
    public String groupName;
    public String groupEmail;

    public UpdateGroupHeaderApi(Context context, String loginKey, String companyId, String campId, String groupId, String groupName, boolean showError) {
        super(context, getAddressBookApiUrl(context), "Phonebook/UpdateGroupHearderInfo", showError);

        this.context = context;
        this.loginKey = loginKey;
        this.companyId = companyId;
        this.campId = campId;
        this.groupId = groupId;
        // No constructor argument sets groupEmail, so it always starts empty.
        this.groupEmail = "";
        this.groupName = groupName;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if(listener != null){
            boolean result = false;

            if(response != null) {
                // success=200
                if (response.first == 200) {
                    String rawJson = response.second;

                    try {
                        JSONObject json = new JSONObject(rawJson);
                        String code = json.getString("code");
                        String message = json.getString("message");
                        String rawData = json.getString("data");

                        JSONObject jsonData = null;
                        // Empty data leaves jsonData null; code "0" then throws and the catch
                        // reports false.
                        if (rawData != null && rawData.length() > 0)
                            jsonData = new JSONObject(rawData);

                        if (code.equals("0")) {
                            result = AppUtil.parseBool(jsonData.getString("result"));
                        }else {
                            Log.v("API_UpdateAddressBookContactGroupDetail", message);
                        }
                    }catch(Exception e) {
                        // Reports and returns here, so the final call does not fire a second time.
                        listener.onGroupUpdated(context, false);
                        Log.e("API_UpdateAddressBookContactGroupDetail", e.getLocalizedMessage(), e);
                        return;
                    }
                }
            }else{
                // A null response reports false first, then shows a short toast, and returns
                // before the final call.
                listener.onGroupUpdated(context, false);
                Toast.makeText(context, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                return;
            }
            listener.onGroupUpdated(context, result);

        }
    }

}

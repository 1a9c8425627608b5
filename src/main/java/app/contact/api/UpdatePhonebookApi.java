/*
 * Carries one AddressBookContact for Phonebook/UpdatePhonebook and reports a boolean outcome. As
 * in UpdateGroupHeaderApi, code "0" together with the data object's result field decides success,
 * and a null response also shows a connection-failed toast. The listener is told exactly once per
 * reply when it is set.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.addressbook.ui.ContactUpdateCallback;
import app.model.AddressBookContact;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONObject;

public class UpdatePhonebookApi extends FreeCallBaseRequest {
    public static interface UpdatePhonebookListener {
        public void onUpdateResult(Context context, boolean result);
    }
    /**
     * Every report below casts this field to ContactUpdateCallback, so the object assigned here
     * must also implement that type or the cast throws ClassCastException.
     */
    public UpdatePhonebookListener listener;
    public Context context;

    public AddressBookContact contact;


    public UpdatePhonebookApi(Context context, AddressBookContact contact, boolean showError) {
        super(context, getAddressBookApiUrl(context), "Phonebook/UpdatePhonebook", showError);

        this.context = context;
        this.contact = contact;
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
                            Log.v("API_UpdateAddressBookContact", message);
                        }
                    }catch(Exception e) {
                        ((ContactUpdateCallback)listener).onUpdateResult(context, false);
                        // The false report comes before this log, and the return keeps the final
                        // report from firing again.
                        Log.e("API_UpdateAddressBookContact", e.getLocalizedMessage(), e);
                        return;
                    }
                }
            }else{
                ((ContactUpdateCallback)listener).onUpdateResult(context, false);
                // Shown only for a null response, right after the false report.
                Toast.makeText(context, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                return;
            }
            ((ContactUpdateCallback)listener).onUpdateResult(context, result);

        }
    }

}

/*
 * Sends a batch of contacts to the address-book service's Directory/AddContact action and reports
 * a single pass or fail to a listener. The caller builds it with the owner ids and a contact list,
 * may set listener, then calls addContacts. addContacts posts one ContactList part and opens a
 * loading dialog. onResponse later closes that dialog and decides the outcome from the reply's
 * code field.
 */
package app.contact.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import app.model.UserProfile2;
import app.ui.LoadingDialog;
import freecall.api.FreeCallBaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactApi extends FreeCallBaseRequest {
    public static interface AddContactListener {
        public void onAddResult(Context context, boolean success);
    }
    public Context context = null;
    public ProgressDialog progressDialog = null;

    public AddContactListener listener = null;
    public String companyId = "";
    public String campId = "";
    public ArrayList<UserProfile2> contacts;


    /**
     * Null company or camp ids keep the empty-string defaults. contacts must not be null, because
     * it is cloned straight away. ArrayList.clone is a shallow copy: later adds or removes on the
     * caller's list do not change what is sent, but edits to the same profile objects do.
     */
    public AddContactApi(Context context, String companyId, String campId, ArrayList<UserProfile2> contacts) {
        super(context, getAddressBookApiUrl(context), "Directory/AddContact");

        this.context = context;
        if(companyId != null)
            this.companyId = companyId;

        if(campId != null)
            this.campId = campId;

        this.contacts = (ArrayList<UserProfile2>)contacts.clone();
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        // Dismissed before the listener check, so the dialog closes even when nobody listens.
        if(progressDialog != null)
            progressDialog.dismiss();

        if(listener != null){
            boolean success = false;

            if(response != null) {
                try {
                    String rawJson = response.second;

                    JSONObject json = new JSONObject(rawJson);
                    String code = json.getString("code");
                    String message = json.getString("message");
                    String rawData = json.getString("data");

                    // parsed only to validate the payload
                    if (rawData != null && rawData.length() > 0)
                        new JSONObject(rawData);

                    // The HTTP status is not checked here, unlike the other requests in this
                    // package; success rests only on code, and either "0" or "110" counts. A null
                    // response, a body that is not JSON, a missing code, message or data key, or a
                    // data string that is not a JSON object all report false.
                    if (code.equals("0") || code.equals("110")) {
                        success = true;
                    } else {
                        Log.v("API_AddFavoriteList", message);
                    }
                } catch (Exception e) {
                    Log.e("API_AddFavoriteList", e.getLocalizedMessage(), e);
                }
            }

            listener.onAddResult(context, success);
        }
    }

    public void addContacts(){
        ArrayList<Pair<String,Object>> multiParts = new ArrayList<Pair<String, Object>>();
        JSONArray contactList = new JSONArray();

        // A null or empty list still sends a ContactList part, holding an empty array.
        if(contacts != null && contacts.size() > 0){
            for(UserProfile2 profile : contacts){
                JSONObject item = new JSONObject();
                try {
                    item.put("CompanyId", companyId);
                    item.put("CampId", campId);
                    item.put("ContactCompanyId", profile.companyId);
                    item.put("ContactCompanyCode", profile.siteCode);
                    item.put("ContactEmployeeId", profile.employeeId);
                    item.put("DataType", profile.dataType);
                    String lineId = profile.position;
                    if(lineId == null) lineId = "";
                    item.put("LineId", lineId);
                } catch (JSONException e) {
                    Log.e("API_AddFavoriteList", "getJSONArray exception: " + e.getMessage(), e);
                }

                contactList.put(item);
            }
        }

        multiParts.add(new Pair<String,Object>("ContactList", contactList));

        sendJsonRequest(multiParts, null, null);

        // Opened after the request is handed off and kept in progressDialog so that onResponse can
        // dismiss it.
        progressDialog = LoadingDialog.showSimple(context, context.getString(R.string.process_message_update));
    }
}

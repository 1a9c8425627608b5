/*
 * Fetches a list of groups for a company and camp and gives the listener an ArrayList of partly
 * filled Registration objects. The caller passes in the endpoint action, so one class serves
 * whichever list action it is built with. fetchGroupList posts the ids and the default locale.
 * onResponse maps each array element to a Registration.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import app.model.Registration;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryGroupListApi extends FreeCallBaseRequest {
    public static interface GroupListListener {
        public void onGroupListReceived(Context context, ArrayList<Registration> result);
    }
    public GroupListListener listener;
    public Context context;

    public String companyId;
    public String campId;


    /**
     * action becomes the request path under the address-book URL, in place of a fixed action name.
     */
    public QueryGroupListApi(Context context, String action, String companyId, String campId, boolean showError) {
        super(context, getAddressBookApiUrl(context), action, showError);

        this.context = context;
        this.companyId = companyId;
        this.campId = campId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if(listener != null){
            ArrayList<Registration> result = null;

            if(response != null) {
                // success=200
                if (response.first == 200) {
                    String rawJson = response.second;

                    try {
                        JSONObject json = new JSONObject(rawJson);
                        String code = json.getString("code");
                        json.getString("message");
                        String rawData = json.getString("data");

                        JSONArray jsonArray = null;
                        if (rawData != null && rawData.length() > 0)
                            jsonArray = new JSONArray(rawData);


                        // Three outcomes reach the listener. Any failure or non-"0" code gives
                        // null. Code "0" with an empty array gives an empty list. Otherwise it
                        // gets a list with one Registration per element, in reply order.
                        if (code.equals("0")) {
                            result = new ArrayList<Registration>();

                            if(jsonArray.length() > 0){
                                for(int i=0; i<jsonArray.length(); i++){
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // Only GroupId, GroupNameCh, GroupNameEng, Creator and
                                    // Editable are filled, and every other slot is null. Editable
                                    // uses optString, so a missing key gives an empty string,
                                    // while the other four keys are required.
                                    Registration content = new Registration(
                                        item.getString("GroupId"),
                                        item.getString("GroupNameCh"),
                                        item.getString("GroupNameEng"),
                                        null,
                                        null,
                                        null,
                                        item.optString("Editable"),
                                        item.getString("Creator"),
                                        null,
                                        null,
                                        null,
                                        null
                                    );
                                    result.add(content);
                                }
                            }
                        }
                    }catch(Exception e) {
                        // Cleared so that an element failing part way does not deliver the entries
                        // parsed before it.
                        result = null;
                        Log.e("API_AddressBookContactGroupList", e.getLocalizedMessage(), e);
                    }
                }
            }

            listener.onGroupListReceived(context, result);
        }
    }

    public void fetchGroupList(){
        ArrayList<Pair<String,Object>> multiParts = new ArrayList<Pair<String, Object>>();
        multiParts.add(new Pair<String,Object>("CompanyId", companyId));
        multiParts.add(new Pair<String,Object>("CampId", campId));
        multiParts.add(new Pair<String,Object>("Language", AppUtil.getDefaultLocale()));

        sendJsonRequest(multiParts, context.getResources().getString(R.string.loading_data), null);
    }
}

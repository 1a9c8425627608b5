/*
 * Holds the ids for removing a partner favourite on PartnerDirectory/RemovePartnerMyFavorite and
 * turns the reply into one boolean for a listener. The constructor just stores its arguments and
 * forwards showError to the base request. onResponse parses the reply and calls the listener
 * exactly once per reply when one is set.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONObject;

/**
 * Removes a partner from favourites and reports whether the server accepted it.
 */
public class RemovePartnerFavoriteApi extends FreeCallBaseRequest {
    public static interface RemovePartnerFavoriteListener {
        public void onRemoveResult(Context context, boolean success);
    }
    public Context context;
    public RemovePartnerFavoriteListener listener;

    public String loginId;
    public String loginKey;
    public String companyId;
    public String campId;
    public String partnerId;

    public RemovePartnerFavoriteApi(Context context, String loginId, String loginKey, String companyId, String campId, String partnerId, boolean showError) {
        super(context, getAddressBookApiUrl(context), "PartnerDirectory/RemovePartnerMyFavorite", showError);

        this.context = context;
        this.loginId = loginId;
        this.loginKey = loginKey;
        this.companyId = companyId;
        this.campId = campId;
        this.partnerId = partnerId;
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
                        // Empty data leaves jsonData null; code "0" then throws on the result
                        // read, and the catch leaves result false.
                        if (rawData != null && rawData.length() > 0)
                            jsonData = new JSONObject(rawData);

                        if (code.equals("0")) {
                            // Code "0" alone is not success: the data object's result field, read
                            // through AppUtil.parseBool, decides. Other codes log the server
                            // message and report false.
                            result = AppUtil.parseBool(jsonData.getString("result"));
                        }else {
                            Log.v("API_RemovePartnerMyFavorite", message);
                        }
                    }catch(Exception e) {
                        Log.e("API_RemovePartnerMyFavorite", e.getLocalizedMessage(), e);
                    }
                }
            }
            listener.onRemoveResult(context, result);

        }
    }

}

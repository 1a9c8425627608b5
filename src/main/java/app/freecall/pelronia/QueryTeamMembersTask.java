/*
 * Fetches the members of one team from FreeCall/QueryTeamMember and returns them as ParcelData
 * pairs, with AccountID in name and AccountName in value. The caller sets callback and calls
 * sendQueryTeamMembersRequest, which sends only TeamID. onResponse then calls callback.onResult
 * with the list, or with null on any failure.
 */
package app.freecall.pelronia;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import freecall.api.FreeCallBaseRequest;

import parcel.ParcelData;

public class QueryTeamMembersTask extends FreeCallBaseRequest {
    public interface Callback {
        void onResult(Context context, ArrayList<ParcelData> teamMembers);
    }

    /**
     * Must be set before the reply arrives; otherwise the reply is ignored.
     */
    public Callback callback;
    
    public Context context;
    
    public String teamId;

    public QueryTeamMembersTask(Context context, String teamId, boolean bCachedOnly) {
        super(context, getFreeCallApiUrl(context), "FreeCall/QueryTeamMember", bCachedOnly);
        this.context = context;
        this.teamId = teamId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (callback != null) {
            // Null means a non-200 status, a non-zero code or a parse failure. An empty list comes
            // only from an empty JSON array in data.
            ArrayList<ParcelData> list = null;
            if (result != null) {
                if (result.first == 200) {
                    try {
                        String strJson = result.second;
                        JSONObject jObj = new JSONObject(strJson);
                        String code = jObj.getString("code");
                        jObj.getString("message");
                        String data = jObj.getString("data");
                        JSONArray jData = null;
                        
                        // Empty data leaves jData null, and with code "0" the loop throws on it,
                        // so the caller gets null rather than an empty list.
                        if (data != null && data.length() > 0) {
                            jData = new JSONArray(data);
                        }
                        
                        if (code.equals("0")) {
                            ArrayList<ParcelData> members = new ArrayList<ParcelData>();
                            // One bad item aborts the whole list, because the exception escapes
                            // the loop.
                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject jItem = jData.getJSONObject(i);
                                ParcelData member = new ParcelData();
                                member.name = jItem.getString("AccountID");
                                member.value = jItem.getString("AccountName");
                                members.add(member);
                            }
                            list = members;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            
            callback.onResult(context, list);
        }
    }
    
    public void sendQueryTeamMembersRequest() {
        ArrayList<Pair<String, Object>> param = new ArrayList<Pair<String, Object>>();
        param.add(new Pair<String, Object>("TeamID", teamId));
        // The loading_data string goes to sendJsonRequest along with the single TeamID parameter.
        String warning = context.getResources().getString(R.string.loading_data);
        sendJsonRequest(param, warning, null);
    }
}

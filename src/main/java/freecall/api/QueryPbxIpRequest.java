/*
 * Fetches the PBX IP list for a company. When the server flags an update, it replaces
 * CallHelper.pbxIps and saves the version and addresses in a private preference file. A reply
 * without the "Y" flag, with an error code or that fails to parse leaves both the in-memory list
 * and the stored values as they were.
 */
package freecall.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import app.addressbook.CallHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryPbxIpRequest extends FreeCallBaseRequest {
    public interface Listener {
    }

    public Context context;
    public String accountId;
    public String companyId;
    public Listener listener;

    public QueryPbxIpRequest(Context context, String accountId, String companyId, boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/QueryPBXIPList", serial);
        this.context = context;
        this.accountId = accountId;
        this.companyId = companyId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            String updateFlag = null;
            String version = null;
            ArrayList<String> ips = null;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    String message = json.getString("message");
                    String data = json.getString("data");
                    // Empty data leaves item null, so a "0" code throws on item.getString and
                    // nothing is updated.
                    JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;

                    if (code.equals("0")) {
                        updateFlag = item.getString("UpdateFlag");
                        version = item.getString("Version");
                        ips = new ArrayList<>();
                        JSONArray array  = item.getJSONArray("IPList");
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject obj = array.getJSONObject(i);
                            // Each list entry must be an object with an IP key; one bad entry
                            // discards the whole list.
                            String ip = obj.getString("IP");
                            ips.add(ip);
                        }
                    } else {
                        Log.v("API_QueryPBXIPList", message);
                    }
                } catch (Exception e) {
                    version = null;
                    // updateFlag may already be "Y" at this point, so clearing ips is what blocks
                    // the update below.
                    ips = null;
                }
            }
            // Only the exact flag "Y" applies the list. An empty IPList with "Y" still replaces
            // the list with an empty one.
            if ("Y".equals(updateFlag) && ips != null) {
                CallHelper.pbxIps = ips;
                SharedPreferences prefs = context.getSharedPreferences("com.syriza.cmp.freecall.preference.pbxip", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("version", version);
                editor.commit();
                // The set drops repeated addresses, so a list A, B, A is saved as A and B while
                // pbxIps keeps all three.
                Set<String> set = new LinkedHashSet<>(ips);
                editor = prefs.edit();
                editor.putStringSet("pbxip", set);
                // The version and the address set are committed in two separate synchronous
                // writes.
                editor.commit();
            }
        }
    }
}

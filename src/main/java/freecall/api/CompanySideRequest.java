/*
 * Fetches the company side list for an account and turns each entry into a CompanySide with its
 * prefix rules. The list is then stored in the contact table and published as
 * CallHelper.prefixRules. The list is all or nothing: if any entry fails to parse, nothing is
 * stored and the previous rules stay in place. Nothing happens unless listener is non-null when
 * the reply arrives.
 */
package freecall.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.addressbook.CallHelper;
import app.contacts.ContactTable;
import app.model.CompanySide;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanySideRequest extends FreeCallBaseRequest {
    public interface Listener {
    }

    public Context context;
    public String accountId;
    public Listener listener;

    public CompanySideRequest(Context context, String accountId, boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/GetCompanySideInformation", serial);
        this.context = context;
        this.accountId = accountId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            ArrayList<CompanySide> sides = null;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    String message = json.getString("message");
                    String data = json.getString("data");
                    // Empty data leaves results null, so a "0" code then throws on
                    // results.length() and the whole list is dropped.
                    JSONArray results = data != null && data.length() > 0 ? new JSONArray(data) : null;

                    if (code.equals("0")) {
                        sides = new ArrayList<>();
                        for (int i = 0; i < results.length(); ++i) {
                            JSONObject item = results.getJSONObject(i);
                            CompanySide side = new CompanySide();
                            side.companyId = item.getString("CompanyID");
                            side.plant = item.getString("Plant");
                            side.sideCode = item.getString("SideCode");
                            side.mvpnCode = item.getString("MVPNCode");
                            // A non-numeric ExtentionLength becomes 0 rather than failing the
                            // entry.
                            try {side.extensionLength = Integer.parseInt(item.getString("ExtentionLength"));} catch (Exception e1) {side.extensionLength = 0;}
                            side.replaceData = item.getString("ReplaceData");
                            side.outLinePrefixCode = item.getString("OutLinePrefixCode");
                            side.globalLinePrefixCode = item.getString("GlobalLinePrefixCode");
                            // This runs after the three raw strings are set, since it receives
                            // them as arguments.
                            side.parseReplaceData(side.replaceData, side.outLinePrefixCode, side.globalLinePrefixCode);
                            sides.add(side);
                        }

                    } else {
                        // On a non-zero code sides stays null, so the table and prefixRules are
                        // left unchanged.
                        Log.v("API_GetCompanySideInformation", message);
                    }
                } catch (Exception e) {
                    sides = null;
                }
            }
            if (sides != null) {
                // The table is written before the raw strings are cleared below, so insertList
                // still sees them.
                new ContactTable(context, 2).insertList(sides);
                int size = sides.size();
                for (int i = 0; i < size; ++i) {
                    CompanySide side = sides.get(i);
                    // The raw strings are dropped once written, so the copies kept in memory
                    // through prefixRules no longer hold them.
                    side.replaceData = null;
                    side.outLinePrefixCode = null;
                    side.globalLinePrefixCode = null;
                }
                // An empty array yields an empty list, which still replaces the previous rules.
                CallHelper.prefixRules = sides;
            }
        }
    }
}

/*
 * Queries Directory/QueryWhoBlackList and stores the returned accounts both through a ContactTable
 * and in the static CallHelper.accounts. The listener interface has no methods, so setting
 * listener only enables the work in onResponse; nothing is reported back. Each array element
 * becomes a bare UserProfile2 that holds only a company id, account id and extension.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.addressbook.CallHelper;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import freecall.api.FreeCallBaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryWhoBlackListApi extends FreeCallBaseRequest {
    public static interface WhoBlackListListener {

    }
    public Context context;
    public WhoBlackListListener listener;

    public String companyId;
    public String campId;


    public QueryWhoBlackListApi(Context context, String companyId, String campId, boolean showError) {
        super(context, getAddressBookApiUrl(context), "Directory/QueryWhoBlackList", showError);

        this.context = context;
        this.companyId = companyId;
        this.campId = campId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if(listener != null){
            // accounts stays null for a null response, a non-200 status, a non-"0" code or a parse
            // failure, and that null is still written to both stores below.
            ArrayList<UserProfile2> accounts = null;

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


                        if (code.equals("0")) {
                            ArrayList<UserProfile2> blackList = new ArrayList<UserProfile2>();

                            // Each entry needs CompanyId, CymeRixId and ExtensionNumber; a
                            // missing key abandons the whole list, not just that entry.
                            if(jsonArray.length() > 0){
                                for(int i=0; i<jsonArray.length(); i++){
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    String _companyId = item.getString("CompanyId");
                                    // CymeRixId is stored as accountId. For example, two array
                                    // elements give a two-profile list, and each profile holds
                                    // only these three values.
                                    String userCampId = item.getString("CymeRixId");
                                    String userExtension = item.getString("ExtensionNumber");
                                    UserProfile2 content = new UserProfile2();
                                    content.companyId = _companyId;
                                    content.accountId = userCampId;
                                    content.extensionNo = userExtension;
                                    blackList.add(content);
                                }
                            }
                            // Assigned only after the loop finishes, so a failure part way leaves
                            // accounts null rather than partly filled.
                            accounts = blackList;
                        }
                    }catch(Exception e) {
                        Log.e("API_QueryWhoBlackList", e.getLocalizedMessage(), e);

                    }
                }
            }

            // Runs on every reply while a listener is set, success or not, so a failed query also
            // replaces CallHelper.accounts with null.
            ContactTable contactTable = new ContactTable(context, 10);
            contactTable.insertList(accounts);

            CallHelper.accounts = accounts;
        }
    }
}

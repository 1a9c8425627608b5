package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The company directory lists the main screen loads at start (/addressbook/Directory/...): its
 * locations, phone rules, company phone rules and call black list (CompanyId, CymeRixId,
 * ExtensionNumber rows), the rows of the asked CompanyId (S_CompanyId for company phone rules) in
 * the tables "locations", "phone_rules", "company_phone_rules" and "black_lists".
 */
public class DirectoryEndpoints {

    public static void register(StandInServer s) {
        list(s, "LocationBase", "locations", "CompanyId");
        list(s, "PhoneRule", "phone_rules", "CompanyId");
        list(s, "CompanyPhoneRule", "company_phone_rules", "S_CompanyId");
        list(s, "QueryWhoBlackList", "black_lists", "CompanyId");
    }

    static void list(StandInServer s, String api, String table, String companyKey) {
        s.routes.put("/addressbook/Directory/" + api, request -> {
            String companyId = request.json().optString("CompanyId");
            JSONArray rows = s.table(table);
            JSONArray data = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (companyId.equalsIgnoreCase(row.optString(companyKey))) {
                    data.put(row);
                }
            }
            return StandInServer.ok(data);
        });
    }
}

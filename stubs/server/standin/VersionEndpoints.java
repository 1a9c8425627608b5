package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's version, notices and error reports: /api4/CMPApi/Others/AppVersion/{app id}/ from
 * the "app_versions" table, /core/CAMPApp/CheckMobileNotice from "mobile_notices" (a row names an
 * app and the version it redirects; an empty version stands for all), and the error reports
 * /api4/CMPAPI_Extension/ErrorLog/ErrorLog keeps in "error_reports".
 */
public class VersionEndpoints {
    public static void register(StandInServer s) {
        JSONArray versions = s.table("app_versions");
        for (int i = 0; i < versions.length(); i++) {
            String appId = versions.optJSONObject(i).optString("AppId");
            s.routes.put("/api4/CMPApi/Others/AppVersion/" + appId + "/", request -> {
                JSONObject row = s.find("app_versions", "AppId", appId);
                JSONObject answer = new JSONObject();
                answer.put("AppVersion", row.getString("AppVersion"));
                answer.put("ForcedUpdate", row.optString("ForcedUpdate", "N"));
                return StandInServer.json(answer);
            });
        }
        s.routes.put("/core/CAMPApp/CheckMobileNotice", request -> {
            JSONObject answer = new JSONObject().put("IsRedirect", "N").put("RedirectURL", "");
            JSONArray notices = s.table("mobile_notices");
            for (int i = 0; i < notices.length(); i++) {
                JSONObject row = notices.getJSONObject(i);
                String version = row.optString("Version");
                if (row.optString("AppName").equals(request.query.get("AppName"))
                        && (version.isEmpty() || version.equals(request.query.get("Version")))) {
                    answer.put("IsRedirect", row.optString("IsRedirect", "N")).put("RedirectURL", row.optString("RedirectURL"));
                }
            }
            return StandInServer.ok(answer);
        });
        s.routes.put("/api4/CMPAPI_Extension/ErrorLog/ErrorLog", request -> {
            s.table("error_reports").put(request.json());
            return StandInServer.ok("");
        });
    }
}

/*
 * Serves sign-in data from state tables. The profile's Photo is rewritten to a local /core/Photo
 * URL, or to "null" when empty, and each file found in the photos folder at registration gets one
 * route. The directory is filtered, paged only when OrderNumberEnd is positive, and sends every
 * EMPLOYEE_KEYS key as a string. Company settings come back as InfoKey/InfoValue pairs.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * What the main screen asks for after sign-in: the user's own profile and its photo
 * (/core/CAMPApp/GetMyPersonalInfo, /core/Photo/...), the company directory
 * (/addressbook/Directory/QueryCompanyEmployeeData) and the company's settings
 * (/addressbook/Directory/QueryCompanySetting), from the "profiles", "employees" and
 * "company_settings" tables. Photos are files in stubs/server/photos.
 */
public class MainEndpoints {
    /** Every key the app requires of a directory entry; those a row lacks are sent empty. */
    static final String[] EMPLOYEE_KEYS = {"CompanyId", "CompanyName", "SiteCode", "AccountId", "EmployeeId",
            "ChineseName", "EnglishName", "EntGroupName", "GroupCode", "GroupName", "Email", "ExtensionNo", "MVPN",
            "Phone", "Other1", "Other2", "Other3", "PersonalImage", "InContactList", "SearchName", "JobName", "DataType"};

    public static void register(StandInServer s) {
        s.routes.put("/core/CAMPApp/GetMyPersonalInfo", request -> {
            JSONObject profile = s.find("profiles", "UserId", request.json().optString("UserId"));
            if (profile == null) {
                return new StandInServer.Response(404, "{\"message\":\"no such user\"}");
            }
            JSONObject answer = new JSONObject(profile.toString());
            String photo = profile.optString("Photo");
            answer.put("Photo", photo.isEmpty() ? "null" : "http://127.0.0.1:" + StandInServer.PORT + "/core/Photo/" + photo);
            return StandInServer.json(answer);
        });

        File[] photos = new File("stubs/server/photos").listFiles();
        for (File photo : photos == null ? new File[0] : photos) {
            s.routes.put("/core/Photo/" + photo.getName(), request -> {
                StandInServer.Response response = new StandInServer.Response(200, "");
                response.bytes = Files.readAllBytes(photo.toPath());
                return response;
            });
        }

        s.routes.put("/addressbook/Directory/QueryCompanyEmployeeData", request -> {
            JSONObject q = request.json();
            String company = q.optString("SearchCompanyId").isEmpty() ? q.optString("CompanyId") : q.optString("SearchCompanyId");
            String campId = q.optString("CampId");
            String employeeId = q.optString("EmployeeId");
            String name = q.optString("SearchName").toLowerCase();
            String dataType = q.isNull("DataType") ? "" : q.optString("DataType");
            int start = q.optInt("OrderNumberStart", 0);
            int end = q.optInt("OrderNumberEnd", 0);
            JSONArray rows = new JSONArray();
            JSONArray employees = s.table("employees");
            int order = 0;
            for (int i = 0; i < employees.length(); i++) {
                JSONObject e = employees.getJSONObject(i);
                if ((!company.isEmpty() && !company.equalsIgnoreCase(e.optString("CompanyId")))
                        || (!campId.isEmpty() && !campId.equalsIgnoreCase(e.optString("AccountId")))
                        || (!employeeId.isEmpty() && !employeeId.equalsIgnoreCase(e.optString("EmployeeId")))
                        || (!dataType.isEmpty() && !dataType.equals(e.optString("DataType")))
                        || !(e.optString("ChineseName") + " " + e.optString("EnglishName") + " " + e.optString("SearchName"))
                                .toLowerCase().contains(name)) {
                    continue;
                }
                order++;
                if (end > 0 && (order < start || order > end)) {
                    continue;
                }
                JSONObject row = new JSONObject(e.toString());
                for (String key : EMPLOYEE_KEYS) {
                    row.put(key, e.optString(key));
                }
                rows.put(row);
            }
            return StandInServer.ok(rows);
        });

        s.routes.put("/addressbook/Directory/QueryCompanySetting", request -> {
            String company = request.json().optString("CompanyId");
            JSONArray info = new JSONArray();
            JSONArray settings = s.table("company_settings");
            for (int i = 0; i < settings.length(); i++) {
                JSONObject row = settings.getJSONObject(i);
                if (company.equalsIgnoreCase(row.optString("CompanyId"))) {
                    info.put(new JSONObject().put("InfoKey", row.optString("InfoKey")).put("InfoValue", row.optString("InfoValue")));
                }
            }
            return StandInServer.ok(new JSONObject().put("CompanyInfo", info));
        });
    }
}

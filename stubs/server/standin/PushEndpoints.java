/*
 * Stores a push token: rows of the same user, service and platform holding the old or new token
 * are removed before the new row is appended, and an empty user or token answers "false".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push token registration: /core/CampApp/RegisterService (table "devices") and the QCall
 * service's /emp/QCall/DeviceTokenUpdate (table "qcall_devices"). Each keeps one row per user,
 * service, platform and token; a registration replaces the row of its old token.
 */
public class PushEndpoints {
    /** RegisterService answers this many calls with HTTP 500 before it stores again; only a test sets it. */
    public static int failures;

    public static void register(StandInServer s) {
        s.routes.put("/core/CampApp/RegisterService", request -> {
            if (failures > 0) {
                failures--;
                return new StandInServer.Response(500, "{\"message\":\"unavailable\"}");
            }
            return store(s.table("devices"), request.json());
        });
        s.routes.put("/emp/QCall/DeviceTokenUpdate", request -> store(s.table("qcall_devices"), request.json()));
    }

    static StandInServer.Response store(JSONArray rows, JSONObject body) throws Exception {
        String user = body.optString("UserId");
        String service = body.optString("ServiceId");
        String platform = body.optString("AppPlatform");
        String oldToken = body.optString("OldDeviceToken");
        String token = body.optString("NewDeviceToken");
        if (user.isEmpty() || token.isEmpty()) {
            return new StandInServer.Response(200, "false");
        }
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            String stored = row.optString("DeviceToken");
            if (user.equalsIgnoreCase(row.optString("UserId")) && service.equals(row.optString("ServiceId"))
                    && platform.equals(row.optString("AppPlatform")) && (stored.equals(oldToken) || stored.equals(token))) {
                rows.remove(i);
            }
        }
        JSONObject row = new JSONObject();
        row.put("UserId", user);
        row.put("ServiceId", service);
        row.put("AppPlatform", platform);
        row.put("AppName", body.optString("AppName"));
        row.put("AppVersion", body.optString("AppVersion"));
        row.put("DeviceToken", token);
        rows.put(row);
        return new StandInServer.Response(200, "true");
    }
}

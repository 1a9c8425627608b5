/*
 * Asks the server for the latest version of the app with the given id and passes that version and
 * a forced-update flag to an UpdateListener. A null result, a non-200 status or a reply that fails
 * to parse all leave the version null and forced false. A parse failure is also logged as a debug
 * analytics entry, together with the raw body, under the current user id.
 */
package app.api;

import app.report.ApiRequest;
import app.config.PrefsUtil;
import app.ui.AnalyticsLogger;
import app.ui.SessionStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import org.json.JSONObject;

/**
 * Download and parse latest app version
 */
public class AppVersionRequest extends ApiRequest {
    public interface UpdateListener {
        public void onUpdate(Context context, String appVersion, boolean forced);
    }
    public UpdateListener listener;
    public String url, appId;

    public AppVersionRequest(Context context, String appId) {
        super(context, getApiUrl4(context), "CMPApi/Others/AppVersion");
        this.appId = appId;
        // Same base URL as the superclass call, followed by the app id and a fixed platform query
        // value.
        url = getApiUrl4(context) + "CMPApi/Others/AppVersion/" + this.appId + "/?platform=2";
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if(listener!=null) {
            String version = null;
            boolean forced = false;
            if(result!=null && result.first==200) {
                try {
                    JSONObject jsonObj = new JSONObject(result.second);
                    version = jsonObj.getString("AppVersion");
                    // optString gives an empty string when ForcedUpdate is absent, so only an
                    // exact "Y" marks the update as forced. A missing AppVersion throws instead
                    // and lands in the catch.
                    forced = "Y".equals(jsonObj.optString("ForcedUpdate"));
                } catch(Exception ex){
                    Log.e("API_AppVersion", ex.getLocalizedMessage(), ex);
                    String appId = context.getPackageName();
                    // the freecall package reads the system preferences of the main package
                    if("com.syriza.cmp.freecall".equals(appId)) {
                        appId = "com.syriza.cmp";
                    }
                    SharedPreferences mPrefs = PrefsUtil.openPrefs(appId, ".preference.system", context, Context.MODE_PRIVATE);
                    // Fills the shared session user from the stored preferences only when it is
                    // unset; a missing key yields an empty string.
                    if(SessionStore.currentUser==null) {
                        String s = mPrefs.getString("current_user", "");
                        SessionStore.currentUser=s;
                    }
                    String userId = SessionStore.currentUser;
                    AnalyticsLogger.logDebug(context, userId, "checkUpdate, Fail to parse content, ex:"+ex.getMessage()+", content:"+result.second);
                }
            }
            // Called once per response whenever a listener is set, including after every failure.
            listener.onUpdate(context, version, forced);
        }
    }
}

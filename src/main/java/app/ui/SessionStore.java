/*
 * Opens the private system preferences file, with one package name mapped to its base name, and
 * reads the current user and device token from it.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.PrefsUtil;

public class SessionStore
{
    public SharedPreferences preferences;
    public static String sessionKey;
    /**
     * Static cache shared by every instance and by UserPreferences; once set it is not reread, and
     * a missing key caches the empty string.
     */
    public static String currentUser;

    public SessionStore(Context context)
    {
        String packageName = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName))
        {
            packageName = "com.syriza.cmp";
        }
        preferences = PrefsUtil.openPrefs(packageName, ".preference.system", context, Context.MODE_PRIVATE);
    }

    public String getCurrentUser()
    {
        if (currentUser == null)
        {
            currentUser = preferences.getString("current_user", "");
        }
        return currentUser;
    }

    public String getDeviceToken(){
        return preferences.getString("devicetoken", "");
    }

}

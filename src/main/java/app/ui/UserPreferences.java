package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.addressbook.PreferenceWriter;
import app.config.PrefsUtil;

public class UserPreferences
{
    public SharedPreferences preferences;

    /**
     * The prefs file is named <package>.preference.<user>, and the freecall package maps to
     * com.syriza.cmp. If no user is cached, the current user is read from the system prefs.
     */
    public UserPreferences(Context context)
    {
        String packageName = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName))
        {
            packageName = "com.syriza.cmp";
        }

        String packName = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(packName))
        {
            packName = "com.syriza.cmp";
        }
        SharedPreferences systemPrefs = PrefsUtil.openPrefs(packName, ".preference.system", context, Context.MODE_PRIVATE);
        if (SessionStore.currentUser == null)
        {
            SessionStore.currentUser = systemPrefs.getString("current_user", "");
        }
        // Runs of characters not allowed in file names become '_'. For example, "a/b:c" gives
        // "a_b_c". An empty user gives a file ending in ".preference.".
        preferences = context.getSharedPreferences(packageName + ".preference." + (SessionStore.currentUser != null ? SessionStore.currentUser.replaceAll("[\\\\/:\"*?<>|]+", "_") : ""), 0);
    }

    public boolean updateLatestMessageDate(String date)
    {
        // Returns whatever putStringSync reports for the write.
        return PreferenceWriter.putStringSync(preferences, "latestmessagedate", date);
    }

}

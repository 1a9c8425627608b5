/*
 * Opens the shared preferences file named by the package name with the suffix appended directly,
 * using the given mode.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsUtil {
    public static SharedPreferences openPrefs(String packageName, String extPackage, Context context, int i) {
        return context.getSharedPreferences(packageName + extPackage, i);
    }
}

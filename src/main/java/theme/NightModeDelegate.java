/*
 * Calls setDefaultNightMode only when the requested mode differs from the current default.
 */
package theme;

import androidx.appcompat.app.AppCompatDelegate;

/** Sets the app's night mode: 1 is day (MODE_NIGHT_NO), 2 is night (MODE_NIGHT_YES). */
public class NightModeDelegate {
    public static void setNightMode(int mode) {
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }
}

/*
 * Finds the first listed autostart or battery manager screen that is installed on the device. It
 * returns an explicit intent for that screen along with the screen's label.
 */
package org.linphone.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Pair;

public class DeviceUtils {
    /** Power managers of device makers that keep apps from starting in the background. */
    public static final String[][] POWER_MANAGERS = {
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
    };

    /**
     * The intent of this device's power manager screen with that screen's label, or null when the
     * device has none of the known ones.
     */
    public static Pair<Intent, String> getDevicePowerManagerIntentAndActivityLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String[] manager : POWER_MANAGERS) {
            // Each row is a package followed by an activity class; the explicit component means
            // only that exact screen can match.
            Intent intent = new Intent().setComponent(new ComponentName(manager[0], manager[1]));
            // resolveActivity returns null when no such activity is installed, so the rows are
            // tried in order and the first hit wins.
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                CharSequence label = info.loadLabel(pm);
                // Falls back to the package name when the screen gives no label.
                return new Pair<>(intent, label == null ? manager[0] : label.toString());
            }
        }
        // Reached only when no row resolves, so callers must check for null.
        return null;
    }
}

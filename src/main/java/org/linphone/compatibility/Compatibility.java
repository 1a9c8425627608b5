/*
 * Reports whether do-not-disturb policy access is granted. Below Android M, where no such grant
 * exists, it is always true. Otherwise it is NotificationManager's answer, and false when that
 * service is unavailable.
 */
package org.linphone.compatibility;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class Compatibility {
    /** Whether the app may read and change the device's do-not-disturb settings (always below M). */
    public static boolean isDoNotDisturbSettingsAccessGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }
}

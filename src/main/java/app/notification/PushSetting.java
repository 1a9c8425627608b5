/*
 * Wraps a Context and asks NotificationManagerCompat on each call, so the answer follows the
 * current system setting rather than a cached value.
 */
package app.notification;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Whether the app's notifications (pushed calls and messages) are allowed on this device. */
public class PushSetting {
    public final Context context;

    public PushSetting(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}

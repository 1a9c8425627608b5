/*
 * Turns incoming push data messages into notifications, and registers a refreshed push token with
 * the backend. Each data entry is copied into a Bundle and passed to PushNotificationHelper. On a
 * new token, the current user is taken from SessionStore, or loaded from the system preferences if
 * SessionStore has none. The new token, together with the previously stored one, is then sent in a
 * RegisterDeviceRequest whose RegisterCallback handles the outcome.
 */
package app.push;

import app.addressbook.PushNotificationHelper;
import app.api.RegisterDeviceRequest;
import app.config.PrefsUtil;
import app.ui.SessionStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

public abstract class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        final PushNotificationHelper pushNotificationHelper = new PushNotificationHelper();
        final Map<String, String> map = message.getData();
        // Messages that carry no data entries produce no notification.
        if (map.size() > 0) {
            final Set<Map.Entry<String, String>> entrySet = map.entrySet();

            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : entrySet) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            PushNotificationHelper.showPushNotification(getApplicationContext(), bundle, pushNotificationHelper);
        }
    }

    @Override
    public void onNewToken(String token) {

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // One specific package name is mapped to a shorter key, so that package reads the same
        // preferences as the other.
        String keyName = "com.syriza.cmp.freecall".equals(packageName) ? "com.syriza.cmp" : packageName;
        SharedPreferences prefs = PrefsUtil.openPrefs(keyName, ".preference.system", context, Context.MODE_PRIVATE);

        // If no user is stored, currentUser becomes an empty string, and the length check below
        // then skips registration.
        if (SessionStore.currentUser == null)
            SessionStore.currentUser = prefs.getString("current_user", "");

        String user = SessionStore.currentUser;
        // Holds the last registered token, or an empty string if none has been stored.
        String oldToken = prefs.getString("devicetoken", "");
        if (user == null || user.length() <= 0)
            return;

        // Register the new token for the signed-in user
        packageName = context.getPackageName();
        RegisterDeviceRequest request = new RegisterDeviceRequest(context, "2", "25", packageName,
                user, oldToken, token, 1);

        request.listener = new RegisterCallback(token, user);
        request.invalidTokenPlatforms = "-1";
        request.sendRequest();
    }
}

/*
 * Handles the completion of a task that yields a new push token. On success with a non-null token,
 * it opens the system preferences and resolves the current user, first from UserSession and then
 * from those preferences. If that user is non-empty and the callback is non-null, it sends two
 * requests carrying the stored device token and the new one. A failed task ends here.
 */
package app.push2;

import app.config.UserSession;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.api.RegisterDeviceRequest;

import app.addressbook.PushNotificationHelper;

import freecall.api.DeviceTokenUpdateRequest;

import app.intent.IntentInspector;
import app.config.PrefsUtil;

//  Registers the new push token for the current user
public class PushTokenListener implements OnCompleteListener<String> {

    public final Context context;

    public final IntentInspector callback;

    public PushTokenListener(Context context, IntentInspector callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            // The exception is fetched but discarded, so a failed task registers nothing.
            task.getException();
        } else {

            String token = task.getResult();
            if (token != null) {
                Context ctx = context;
                String companyId = ctx.getPackageName();
                String freeCallPackageId = "com.syriza.cmp.freecall";
                // The freecall package is mapped to the base package id, so both open preferences
                // under the same company id.
                if(freeCallPackageId.equals(companyId)) {
                    companyId = "com.syriza.cmp";
                }

                SharedPreferences prefs = PrefsUtil.openPrefs(companyId, ".preference.system", ctx,
                        Context.MODE_PRIVATE);
                String currentUser = UserSession.userId;

                // A user loaded from preferences is cached in UserSession, even when it is the
                // empty default, which then skips registration.
                if (currentUser == null) {
                    currentUser = prefs.getString("current_user", "");
                    UserSession.userId = currentUser;
                }
                // The stored token, or "" if none was saved, is sent alongside the new token.
                String deviceToken = prefs.getString("devicetoken", "");
                if (currentUser != null && currentUser.length() > 0) {
                    // The cast throws ClassCastException if the callback is another
                    // IntentInspector type; a null callback passes the cast and skips both
                    // requests.
                    PushNotificationHelper mPNHelper = (PushNotificationHelper) callback;
                    if (mPNHelper != null) {
                        String packageName = ctx.getPackageName();
                        RegisterDeviceRequest request = new RegisterDeviceRequest(ctx, "2", "27", packageName,
                                currentUser, deviceToken, token, 1);
                        // The listener receives the outcome of this request.
                        request.listener = new RegisterResultCallback(token, currentUser);
                        request.invalidTokenPlatforms = "-1";
                        request.sendRequest();
                        // A second request with the same user and tokens is sent without a
                        // listener, so its outcome is not recorded here.
                        new DeviceTokenUpdateRequest(ctx, "2", "27", currentUser, deviceToken, token, 1).sendRequest();
                    }
                }
            }
        }
    }
}

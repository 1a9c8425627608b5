/*
 * Sends the same device registration request as a token refresh, with a RegisterCallback for the
 * result. The callback argument only has to be non-null.
 */
package app.push;

import android.content.Context;

import app.api.RegisterDeviceRequest;

import app.intent.IntentInspector;

import java.util.Objects;

public class PushRegistrar {
    public static void register(Context context, IntentInspector callback, String user, String oldToken, String token) {

        // A null callback throws NullPointerException before any request is built. The callback is
        // not used after this check.
        Objects.requireNonNull(callback);

        String packageName = context.getPackageName();
        RegisterDeviceRequest request = new RegisterDeviceRequest(context, "2", "25", packageName,
                user, oldToken, token, 1);
        request.listener = new RegisterCallback(token, user);
        request.invalidTokenPlatforms = "-1";
        request.sendRequest();
    }
}

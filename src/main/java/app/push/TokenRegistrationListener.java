/*
 * Registers the token once a token fetch task completes. Nothing is registered if the task failed,
 * if no token came back, if there is no signed-in user, or if the callback is null. Otherwise the
 * current user and stored device token from SessionStore are passed to PushRegistrar.
 */
package app.push;

import app.ui.SessionStore;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.intent.IntentInspector;

public class TokenRegistrationListener implements OnCompleteListener<String> {

    public final SessionStore tokenSource;
    public final IntentInspector callback;
    public final Context context;

    public TokenRegistrationListener(SessionStore ts, IntentInspector callback, Context context) {
        this.tokenSource = ts;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onComplete(Task<String> task) {

        if (!task.isSuccessful()) {
            // The exception is fetched but not used, and a failed fetch ends here.
            task.getException();
            return;
        }

        String token = task.getResult();
        if (token == null)
            return;

        String user = tokenSource.getCurrentUser();
        String oldToken = tokenSource.getDeviceToken();
        if (user == null || user.length() <= 0)
            return;

        // PushRegistrar rejects a null callback, so registration is skipped here rather than
        // throwing.
        if (callback != null) {
            PushRegistrar.register(context, callback, user, oldToken, token);
        }
    }
}

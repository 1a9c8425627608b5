/*
 * Waits on a worker thread for a getAuthToken future, reads the token and its "token_version" from
 * the result, and turns them into login values with TokenParser. The values then go to the
 * listener through runOnUiThread. The blocking wait is why this must not run on the main thread.
 */
package account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import app.account.AccountCallbacks;
import auth.TokenParser;

/**
 * Waits, off the main thread, for the auth token of a chosen system account, reads the login
 * values stored in it and hands them to the listener on the main thread.
 */
public class AuthTokenRunnable implements Runnable {

    public final AccountManagerFuture<Bundle> future;
    public final Activity activity;
    public final AccountCallbacks.LoginCredentialsCallback listener;

    public AuthTokenRunnable(AccountManagerFuture<Bundle> future, Activity activity, AccountCallbacks.LoginCredentialsCallback listener) {
        this.future = future;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean cancelled = false;
        String[] parts = null;
        try {
            // getResult blocks until the account pick and token lookup finish.
            Bundle result = future.getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            String tokenVersion = result.getString("token_version");
            parts = TokenParser.parseToken(activity, token, tokenVersion);
        } catch (OperationCanceledException e) {
            // Kept apart from other failures so the listener can tell an abandoned pick from an
            // unreadable token.
            cancelled = true;
        } catch (Exception e) {
            // AuthenticatorException ("no token") or IOException: reported with no values
            e.printStackTrace();
        }
        // A token of another layout counts as unreadable.
        if (parts != null && parts.length != 6) {
            parts = null;
        }

        // Copied into finals because the anonymous Runnable can capture only effectively final
        // locals.
        final boolean finalCancelled = cancelled;
        // Six nulls stand in for a missing result, so the six reads below stay in range and the
        // listener gets nulls instead of an exception.
        final String[] values = parts != null ? parts : new String[6];
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onCredentials(finalCancelled, values[0], values[1], values[2], values[3], values[4], values[5]);
            }
        });
    }
}

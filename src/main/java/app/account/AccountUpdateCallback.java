/*
 * Turns a finished updateCredentials future into a single boolean for the removal callback, which
 * runs on the thread AccountManager delivers this callback on.
 */
package app.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

/**
 * Ends an updateCredentials call made with the "remove" option: the authenticator answers with
 * KEY_BOOLEAN_RESULT, which is passed on to the removal callback. An error counts as false.
 */
public class AccountUpdateCallback implements AccountManagerCallback<Bundle> {

    public final AccountCallbacks.AccountRemovalCallback callback;

    public AccountUpdateCallback(AccountCallbacks.AccountRemovalCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        boolean removed = false;
        try {
            Bundle result = future.getResult();
            // A null bundle or a missing key both count as false.
            removed = result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no callback set, only getResult runs.
        if (callback != null) {
            callback.onAccountRemoved(removed);
        }
    }
}

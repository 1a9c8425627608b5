/*
 * Finishes an addAccount request as its AccountManager callback. Only a result bundle that names
 * an account sets the "add_account" flag in the app's system preferences; a cancel, an error or a
 * missing name writes nothing.
 */
package account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.config.PrefsUtil;

/**
 * Ends the addAccount call made after a password login. When the authenticator added the account
 * it answers with the account name, and "add_account" is set so that logout removes the account
 * again.
 */
public class AddAccountCallback implements AccountManagerCallback<Bundle> {

    /**
     * Read only for the package name and to open the preferences file.
     */
    public final Context context;

    public AddAccountCallback(Context context) {
        this.context = context;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        boolean added = false;
        try {
            // getResult returns at once here because the request has already ended; a cancelled or
            // failed request throws, and the catch below leaves added false.
            Bundle result = future.getResult();
            added = result != null && result.getString(AccountManager.KEY_ACCOUNT_NAME) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (added) {
            String packageName = context.getPackageName();
            // The one package name checked here opens the other name's preferences file; every
            // other package opens its own.
            SharedPreferences preferences = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(packageName) ?
                    "com.syriza.cmp" : packageName, ".preference.system", context, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("add_account", true);
            // commit writes before returning, so the flag is stored once run ends.
            editor.commit();
        }
    }
}

/*
 * Covers the system account that sign-in leaves in AccountManager. After the app's preferences are
 * wiped, the login screen's second button opens the platform account chooser. Picking the saved
 * account must sign in and restore the user id and profile name. A second test adds an account
 * directly through AccountManager with a token the authenticator cannot read, and expects a false
 * result with no account created.
 */
package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.ChooseTypeAndAccountActivity;
import android.os.Bundle;
import android.widget.ListView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30: the system account the app's authenticator keeps, and signing in with it. */
@RunWith(RobolectricTestRunner.class)
public class SystemAccountTest {
    /**
     * Account type under which the app's authenticator keeps the system account; both tests query
     * it.
     */
    static final String TYPE = "com.quanta.syriza.camp";

    @Test
    public void savedSystemAccountSignsInThroughTheChooser() throws Exception {
        Host host = Steps.newProcess();
        assertTrue(Steps.signedIn(host, "alice", "Alice#2026") instanceof MainActivity);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals("alice", am.getAccountsByType(TYPE)[0].name);

        // the app's data is cleared; the system account stays
        Steps.prefs().edit().clear().commit();
        host = Steps.newProcess();
        LoginNewActivity login = (LoginNewActivity) host.launch(LauncherActivity.class);
        login.findViewById(R.id.sign_in_button_camp).performClick();
        // The camp sign-in button hands off to the platform's ChooseTypeAndAccountActivity, which
        // is now the top activity.
        ChooseTypeAndAccountActivity chooser = (ChooseTypeAndAccountActivity) host.settle();
        ListView accounts = chooser.findViewById(android.R.id.list);
        assertEquals("alice", accounts.getItemAtPosition(0));
        shadowOf(accounts).performItemClick(0);
        // Clicking the row only selects it; the chooser returns the account only once OK is
        // pressed, which needs no view here, hence null.
        chooser.onOkButtonClicked(null);

        // host was reassigned above, so the lambda needs this effectively final copy.
        Host h = host;
        assertTrue(Steps.await(host, () -> h.top() instanceof MainActivity) instanceof MainActivity);
        assertEquals("U1001@corp.example", Steps.prefs().getString("current_user", ""));
        // The profile name comes back from the server, since the cleared preferences no longer
        // held it.
        assertEquals("Alice Chen", Steps.prefs().getString("english_name", ""));
    }

    @Test
    public void authenticatorRefusesATokenItCannotRead() throws Exception {
        Steps.newProcess();
        Bundle options = new Bundle();
        options.putString("name", "mallory");
        // The token is one the authenticator cannot read, so the add must be refused.
        options.putString("token", "bm90IGEgdG9rZW4gYXQgYWxsIQ==");
        options.putString("token_version", "2.0");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());

        // getResult blocks until the authenticator answers; no activity, callback or handler is
        // passed.
        Bundle result = am.addAccount(TYPE, "Full access", null, options, null, null, null).getResult();

        // The default of true makes a missing result key fail the check as well as an explicit
        // true.
        assertFalse(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        assertEquals(0, am.getAccountsByType(TYPE).length);
    }
}

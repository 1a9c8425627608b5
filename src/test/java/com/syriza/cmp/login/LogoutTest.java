/*
 * Checks that an account whose password was changed on the server after sign-in is logged out on
 * the next start. It signs in through Steps, moves the account's PasswordModifyDate past the
 * sign-in time in the running StandInServer, then starts a second Host as a restarted process.
 * That relaunch must show the password-changed alert. Confirming the alert must land on
 * LoginNewActivity with the account name kept, while the current user, the VoIP account id, the
 * per-user SIP password and the system account are all cleared.
 */
package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.AlertDialog;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.StandInServer;

/** J6: a password changed elsewhere makes the welcome step log out and relaunch to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void aPasswordChangedElsewhereLogsOutToTheLoginScreen() throws Exception {
        Host host = Steps.newProcess();
        assertTrue(Steps.signedIn(host, "alice", "Alice#2026") instanceof MainActivity);

        // One minute ahead of now, so the stored change date is surely later than the sign-in that
        // just finished; the pattern writes it as a date-time string, and Locale.US keeps the
        // digits plain.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 60000));
        // The record is edited while holding the running server's monitor, the same lock
        // SignInTest.requests holds while it reads the received requests.
        synchronized (StandInServer.running) {
            StandInServer.running.find("accounts", "Account", "alice").put("PasswordModifyDate", later);
        }
        // A new process starts with no session kept in memory, so the launch must go through the
        // welcome step again and meet the changed date.
        Host relaunched = Steps.newProcess();
        relaunched.launch(LauncherActivity.class);
        Steps.await(relaunched, () -> Steps.dialogMessage() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_message_password_changed), Steps.dialogMessage());

        // Confirming the alert is the step that logs out and moves to the login screen; the checks
        // below only hold after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginNewActivity login = (LoginNewActivity) Steps.await(relaunched, () -> relaunched.top() instanceof LoginNewActivity);
        assertEquals("alice", login.accountInput.getText().toString());
        // The "x" default means an empty result proves the key is still stored and was set to
        // empty, not removed.
        assertEquals("", Steps.prefs().getString("current_user", "x"));
        assertEquals("", Steps.prefs().getString("fc_a_accountid", ""));
        // the SIP password is forgotten: the next sign-in asks for it again
        assertEquals("", login.getSharedPreferences("com.syriza.cmp.preference.U1001@corp.example", 0).getString("fc_sip_pd", "x"));
        // The system account made at sign-in must be gone too, or it could sign the user straight
        // back in.
        assertEquals(0, AccountManager.get(login).getAccountsByType("com.quanta.syriza.camp").length);
    }
}

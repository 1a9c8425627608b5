/*
 * Follows activation from start to finish. The launcher opens LoginNewActivity, and its back
 * button leads to ActivateActivity. An unknown account shows the failure toast and stays on that
 * screen; a known one opens a new login screen filled with the company name, the account and the
 * company's ID hint. Signing in then reaches MainActivity and stores the company and account in
 * Steps.prefs; Steps.await polls the host until its condition holds.
 */
package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4: activating the app for a company from the login screen's "back", then signing in. */
@RunWith(RobolectricTestRunner.class)
public class ActivateTest {

    @Test
    public void activatingShowsTheCompanyOnTheLoginScreenAndSignInKeepsIt() {
        Host host = Steps.newProcess();
        // Steps.newProcess starts from fresh state, which is why the launcher lands on the login
        // screen.
        LoginNewActivity plain = (LoginNewActivity) host.launch(LauncherActivity.class);
        plain.findViewById(R.id.back).performClick();
        ActivateActivity activate = (ActivateActivity) host.settle();

        activate.accountInput.setText("nobody");
        activate.findViewById(R.id.activate).performClick();
        Steps.await(host, () -> ShadowToast.getLatestToast() != null);
        assertEquals(activate.getString(R.string.activate_failed), ShadowToast.getTextOfLatestToast());
        // A failed activation keeps the same activity on top.
        assertSame(activate, host.top());

        activate.accountInput.setText("alice");
        activate.findViewById(R.id.activate).performClick();
        LoginNewActivity login = (LoginNewActivity) Steps.await(host, () -> host.top() instanceof LoginNewActivity);
        // Success starts a new login activity instead of refreshing the first one.
        assertNotSame(plain, login);
        assertEquals("Syriza Demo Co.", ((TextView) login.findViewById(R.id.companyName)).getText().toString());
        assertEquals("alice", login.accountInput.getText().toString());
        assertEquals("Staff ID", login.accountInput.getHint().toString());

        Steps.signIn(login, "alice", "Alice#2026");
        assertTrue(Steps.await(host, () -> host.top() instanceof MainActivity) instanceof MainActivity);
        // The stored company name and account remain after the login screen is gone.
        assertEquals("Syriza Demo Co.", Steps.prefs().getString("login_company_name", ""));
        assertEquals("alice", Steps.prefs().getString("login_account", ""));
    }
}

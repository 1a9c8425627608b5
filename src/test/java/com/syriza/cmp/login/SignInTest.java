/*
 * Covers password sign-in and what it stores: the current user, the company data, the system
 * account, the encrypted SIP password, and a ready LinphoneService. It also checks that a relaunch
 * signs in again from stored state without a new password grant or FirstLogin. Another test checks
 * that empty fields and a wrong password keep the login screen and store nothing. A third checks
 * that an expired token is renewed exactly once and that an unknown saved user stops at the
 * welcome step with the server's failure message. requests() counts matching calls in the running
 * StandInServer, so each test compares counts taken before and after a relaunch.
 */
package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.SharedPreferences;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.freecall.login.WelcomeNew2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.service.LinphoneService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.push2.PushPreferences;
import standin.StandInServer;

/** J2: password sign-in, the welcome step's first login and auto-login, and token renewal. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Counts the received requests whose path equals the given one and whose body contains the
     * fragment. For example, after two password grants, requests("/token", "grant_type=password")
     * returns 2. It reads the list while holding the server's monitor, so the count matches what
     * the server has recorded.
     */
    static int requests(String path, String bodyPart) {
        int n = 0;
        synchronized (StandInServer.running) {
            for (StandInServer.Request r : StandInServer.running.received) {
                if (r.path.equals(path) && r.body.contains(bodyPart)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void signInOpensTheMainScreenAndARelaunchSignsInAgainByItself() {
        Host host = Steps.newProcess();
        assertTrue(Steps.signedIn(host, "alice", "Alice#2026") instanceof MainActivity);

        SharedPreferences prefs = Steps.prefs();
        assertEquals("U1001@corp.example", prefs.getString("current_user", ""));
        assertEquals("C001", prefs.getString("companyid", ""));
        assertEquals("Syriza Demo Co.", prefs.getString("login_company_name", ""));
        assertTrue(prefs.getBoolean("add_account", false));
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.quanta.syriza.camp").length);
        // A non-empty fc_sip_pd in the per-user push preferences shows the SIP password from
        // FirstLogin was stored.
        assertFalse(new PushPreferences(RuntimeEnvironment.getApplication()).preferences.getString("fc_sip_pd", "").isEmpty());
        assertTrue(LinphoneService.isReady());

        // Both counts are taken before the relaunch, so equal counts afterwards prove the relaunch
        // reused the stored token and made no new password grant or FirstLogin call.
        int passwordGrants = requests("/token", "grant_type=password");
        int firstLogins = requests("/freecall/FreeCall/FirstLogin", "U1001@corp.example");
        Host relaunched = Steps.newProcess();
        relaunched.launch(LauncherActivity.class);
        assertTrue(Steps.await(relaunched, () -> relaunched.top() instanceof MainActivity) instanceof MainActivity);
        assertEquals(passwordGrants, requests("/token", "grant_type=password"));
        assertEquals(firstLogins, requests("/freecall/FreeCall/FirstLogin", "U1001@corp.example"));
    }

    @Test
    public void missingFieldsAndAWrongPasswordKeepTheLoginScreen() {
        Host host = Steps.newProcess();
        LoginNewActivity login = (LoginNewActivity) host.launch(LauncherActivity.class);
        String required = login.getString(R.string.error_field_required);

        // Tapping sign in with both fields empty must mark both fields, not only the first.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(required, String.valueOf(login.accountInput.getError()));
        assertEquals(required, String.valueOf(login.passwordInput.getError()));

        Steps.signIn(login, "alice", "not-her-password");
        Steps.await(host, () -> ShadowToast.getLatestToast() != null);
        // The toast carries the server's status code and message after the fixed prefix.
        assertEquals("Login failed\n400, The account or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertSame(login, host.top());
        assertEquals("", Steps.prefs().getString("current_user", ""));
        // A failed sign-in must not create the system account that a successful one adds.
        assertEquals(0, AccountManager.get(login).getAccountsByType("com.quanta.syriza.camp").length);
    }

    @Test
    public void anExpiredTokenIsRenewedAndAnUnknownUserMustSignInAgain() {
        Host host = Steps.newProcess();
        assertTrue(Steps.signedIn(host, "alice", "Alice#2026") instanceof MainActivity);

        // An expiry one minute in the past forces the next launch to renew the token instead of
        // using it.
        Steps.prefs().edit().putLong("user_token_expire_date", System.currentTimeMillis() - 60000).commit();
        // The form body URL-encodes the username, so the "@" appears as %40 in the body being
        // matched.
        int renewals = requests("/token", "username=U1001%40corp.example");
        Host renewing = Steps.newProcess();
        renewing.launch(LauncherActivity.class);
        assertTrue(Steps.await(renewing, () -> renewing.top() instanceof MainActivity) instanceof MainActivity);
        // Exactly one more renewal request is sent; renewals + 2 would mean the relaunch retried.
        assertEquals(renewals + 1, requests("/token", "username=U1001%40corp.example"));
        // The renewed token's expiry is stored, and it lies in the future.
        assertTrue(Steps.prefs().getLong("user_token_expire_date", 0) > System.currentTimeMillis());

        // no token kept, and the server no longer knows the saved user
        Steps.prefs().edit().putString("user_token", "").putString("current_user", "U9999").commit();
        // With no stored token the welcome step must ask the server, which does not know this
        // user, so the launch stops there with the failure alert.
        Host unknown = Steps.newProcess();
        unknown.launch(LauncherActivity.class);
        Steps.await(unknown, () -> Steps.dialogMessage() != null);
        assertTrue(unknown.top() instanceof WelcomeNew2Activity);
        assertEquals("Login failed\n400, Unknown user.", Steps.dialogMessage());
    }
}

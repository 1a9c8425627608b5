/*
 * Runs the forgot-ID and forgot-password flows against StandInServer.running. Submits go through
 * ForgetIdPwdActivity; confirm waits for the result dialog, checks its message and presses OK, and
 * lastMail reads the newest row of the server's mails table. The reset password is extracted from
 * that mail's text and used to sign in, and the signed-in account must be the expected one.
 */
package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J5: a forgotten login ID or password is mailed; a shared email also needs the name. */
@RunWith(RobolectricTestRunner.class)
public class ForgetIdPwdTest {

    static JSONObject lastMail() {
        JSONArray mails = StandInServer.running.table("mails");
        // The newest mail is the last array entry; on an empty table optJSONObject(-1) gives null.
        return mails.optJSONObject(mails.length() - 1);
    }

    static void confirm(Host host, String message) {
        // Waiting for any message first and then comparing it means a different wording fails the
        // assertion showing both texts, instead of timing out.
        Steps.await(host, () -> Steps.dialogMessage() != null);
        assertEquals(message, Steps.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgottenIdAndPasswordAreMailedAndTheNewPasswordSignsIn() {
        Host host = Steps.newProcess();
        LoginNewActivity login = (LoginNewActivity) host.launch(LauncherActivity.class);

        login.findViewById(R.id.forget_id).performClick();
        ForgetIdPwdActivity forget = (ForgetIdPwdActivity) host.settle();
        forget.findViewById(R.id.submit).performClick();
        // An empty submit is stopped on the form with the required-field error.
        assertEquals(forget.getString(R.string.error_field_required), String.valueOf(forget.accountInput.getError()));

        // two accounts share this email: the server asks for the name
        forget.accountInput.setText("wu.family@example.com");
        forget.findViewById(R.id.submit).performClick();
        // The name field appears only after the server answers that the email matches more than
        // one account.
        Steps.await(host, () -> forget.nameInput.getVisibility() == View.VISIBLE);
        forget.findViewById(R.id.submit).performClick();
        assertEquals(forget.getString(R.string.error_field_required), String.valueOf(forget.nameInput.getError()));
        forget.nameInput.setText("Dana");
        forget.findViewById(R.id.submit).performClick();
        confirm(host, "Your login ID was mailed to wu.family@example.com.");
        // OK on the dialog closes the form, leaving the first login activity on top.
        assertSame(login, host.settle());
        assertEquals("Your login ID is dana.", lastMail().optString("Text"));

        login.findViewById(R.id.forget_pwd).performClick();
        ForgetIdPwdActivity reset = (ForgetIdPwdActivity) host.settle();
        reset.accountInput.setText("dan");
        reset.findViewById(R.id.submit).performClick();
        confirm(host, "A new password was mailed to wu.family@example.com.");
        assertSame(login, host.settle());
        // The regex keeps only what lies between the fixed prefix and the final full stop; if the
        // text doesn't match, it is kept whole.
        String mailed = lastMail().optString("Text").replaceAll("^Your new password is (.*)\\.$", "$1");

        Steps.signIn(login, "dan", mailed);
        // Waiting for either a dialog or the main screen means a rejected sign-in ends the wait
        // and fails the checks below, instead of hanging.
        Steps.await(host, () -> Steps.dialogMessage() != null || host.top() instanceof MainActivity);
        assertEquals("U1003@corp.example", Steps.prefs().getString("current_user", ""));
        // After signing in with a reset password, the app lands on WelcomeNew2Activity, and
        // current_user holds the account's directory id.
        assertTrue(host.top() instanceof com.syriza.cmp.freecall.login.WelcomeNew2Activity);
    }
}

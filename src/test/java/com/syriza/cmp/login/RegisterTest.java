/*
 * Drives account registration from the login screen through the agreement to RegisterActivity,
 * then submits a filled form. It checks the confirmation alert and the return to the same login
 * screen, and that the new account signs in as far as the welcome step's VoIP message. A second
 * test starts the form directly and submits one bad input after another, each time checking which
 * field shows which error, and checks that no request left for the server. fill rewrites all six
 * fields for each case, and assertError taps submit and reads the error back.
 */
package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J3: registering a new account after agreeing to the agreement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Every field is set on each call, so a case never inherits a value from the previous one and
     * only the field under test is wrong.
     */
    static void fill(RegisterActivity form, String email, String password, String confirm, String name, String company, String phone) {
        form.email.setText(email);
        form.password.setText(password);
        form.confirmPassword.setText(confirm);
        form.name.setText(name);
        form.companyName.setText(company);
        form.phone1.setText(phone);
    }

    @Test
    public void registeringAfterTheAgreementGivesAnAccountThatSignsIn() {
        Host host = Steps.newProcess();
        LoginNewActivity login = (LoginNewActivity) host.launch(LauncherActivity.class);
        login.findViewById(R.id.register).performClick();
        // The condition also waits for the agree button to be enabled, so the click that follows
        // is never made on a disabled button.
        AgreementActivity agreement = (AgreementActivity) Steps.await(host,
                () -> host.top() instanceof AgreementActivity && ((AgreementActivity) host.top()).agreeButton.isEnabled());
        assertEquals("Service agreement", agreement.titleView.getText().toString());

        agreement.agreeButton.performClick();
        RegisterActivity form = (RegisterActivity) host.settle();
        // nanoTime makes the address differ on every run, so repeated runs against the same server
        // data never register the same email twice.
        String email = "carol." + System.nanoTime() + "@example.com";
        fill(form, email, "Carol2026", "Carol2026", "Carol", "Carol Trading", "02-555-0100");
        form.findViewById(R.id.submit).performClick();
        Steps.await(host, () -> Steps.dialogMessage() != null);
        assertEquals("Registered. Sign in with " + email + ".", Steps.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // assertSame proves the alert returns to the login screen launched at the start rather
        // than to a new instance.
        assertSame(login, host.settle());

        // the new account has no VoIP yet: signing in ends at the welcome step's message
        Steps.signIn(login, email, "Carol2026");
        // The welcome step's answer comes from background work, so the test polls for the alert
        // instead of settling once.
        Steps.await(host, () -> Steps.dialogMessage() != null);
        assertEquals("VoIP is not enabled for this account.", Steps.dialogMessage());
        // The company name typed into the form comes back through sign-in into the system
        // preferences.
        assertEquals("Carol Trading", Steps.prefs().getString("login_company_name", ""));
    }

    @Test
    public void theFormChecksRequiredFieldsAndPasswordRulesBeforeSending() {
        Host host = Steps.newProcess();
        // Starting the form with an AgreementId extra skips the agreement screen; the extra stands
        // where the agreement step would otherwise pass its id.
        RegisterActivity form = (RegisterActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("AgreementId", "AG2026"));
        // Server requests are counted before any submit; the final check compares against this
        // count to prove validation failures sent nothing.
        int sent = StandInServer.running.received.size();

        // With every field empty, the email field is the one that carries the required-field
        // error.
        assertError(form, form.email, R.string.error_field_required);
        fill(form, "erin@example.com", "", "", "Erin", "Erin Co.", "02-555-0101");
        assertError(form, form.password, R.string.error_field_required);
        fill(form, "erin@example.com", "erin1", "erin1", "Erin", "Erin Co.", "02-555-0101");
        // "erin1" has only five characters, so the length rule fails even though it mixes letters
        // and digits.
        assertError(form, form.password, R.string.error_field_password_length);
        fill(form, "erin@example.com", "abcdefgh", "abcdefgh", "Erin", "Erin Co.", "02-555-0101");
        // Eight letters and no digit pass the length rule but fail the format rule.
        assertError(form, form.password, R.string.error_field_password_format_invalid);
        fill(form, "erin@example.com", "ab!cd1234", "ab!cd1234", "Erin", "Erin Co.", "02-555-0101");
        // Letters and digits plus a "!" also fail the format rule, so symbols are not accepted.
        assertError(form, form.password, R.string.error_field_password_format_invalid);
        fill(form, "erin@example.com", "abcd1234", "abcd12345", "Erin", "Erin Co.", "02-555-0101");
        // The passwords differ only by the trailing 5, and the error lands on the confirm field,
        // not on the password field.
        assertError(form, form.confirmPassword, R.string.error_field_password_nomatch);

        // No progress dialog means a submission was never started for any of the cases above.
        assertNull(form.progressDialog);
        assertEquals(sent, StandInServer.running.received.size());
    }

    /**
     * Taps submit, then compares the expected string with the field's error. String.valueOf turns
     * a missing error into "null", so the comparison fails cleanly instead of throwing.
     */
    static void assertError(RegisterActivity form, EditText field, int message) {
        form.findViewById(R.id.submit).performClick();
        assertEquals(form.getString(message), String.valueOf(field.getError()));
    }
}

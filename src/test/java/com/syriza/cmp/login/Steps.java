/*
 * Helpers shared by the sign-in tests. newProcess clears the static session and call caches and
 * stops the SIP service, so a new Host behaves like a restarted app. await repeatedly settles a
 * Host until a condition holds. signIn and signedIn drive the login screen. dialogMessage and
 * prefs read what the app shows and stores. Every test calls newProcess before launching, because
 * the statics would otherwise carry one run's state into the next.
 */
package com.syriza.cmp.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.linphone.service.LinphoneService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import app.addressbook.CallHelper;
import app.ui.SessionStore;

/** Steps the sign-in tests share. */
final class Steps {

    /** The app's process starts anew: nothing is kept in memory and the SIP service is stopped. */
    static Host newProcess() {
        // These statics outlive any Host in the shared JVM, so leaving them set would let a
        // "relaunch" skip work a real new process must redo.
        SessionStore.sessionKey = null;
        SessionStore.currentUser = null;
        CallHelper.voipSettings = null;
        CallHelper.accounts = null;
        CallHelper.prefixRules = null;
        // The guard is needed because no service exists before the first sign-in of a run.
        if (LinphoneService.instance != null) {
            LinphoneService.instance.onDestroy();
        }
        return new Host();
    }

    /**
     * Settles the host until the condition holds (or 20 s have passed): the first requests of a
     * run can take longer than one settle waits for background work.
     */
    static Activity await(Host host, BooleanSupplier condition) {
        // Settling once before checking lets an already-true condition return without sleeping.
        // The loop then allows 100 rounds of 200 ms, 20 s in all. The result is the top activity
        // after the last settle, and it may not meet the condition, so callers assert on it.
        Activity top = host.settle();
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on, so an interrupt only
                // shortens that one wait.
                Thread.currentThread().interrupt();
            }
            top = host.settle();
        }
        return top;
    }

    /** Types the account and password on the login screen and taps sign in. */
    static void signIn(LoginNewActivity login, String account, String password) {
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Signs in from a fresh start of the app and waits for the main screen. */
    static Activity signedIn(Host host, String account, String password) {
        // The cast assumes the launch lands on the login screen; a stored session that goes
        // elsewhere would throw ClassCastException here.
        signIn((LoginNewActivity) host.launch(LauncherActivity.class), account, password);
        return await(host, () -> host.top() instanceof MainActivity);
    }

    /** The message of the alert dialog showing now (progress dialogs aside), or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; a dialog that
        // was dismissed also counts as no message.
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) {
            return null;
        }
        // String.valueOf turns a null message into "null" instead of returning null, so await
        // conditions still see a dialog.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The app's system preferences (the freecall package shares com.syriza.cmp's file). */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.syriza.cmp.preference.system", Context.MODE_PRIVATE);
    }
}

package com.syriza.cmp.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensMainScreen() {
        Host host = new Host();
        LoginNewActivity login = (LoginNewActivity) host.launch(LauncherActivity.class);
        login.accountInput.setText("alice");
        login.passwordInput.setText("Alice#2026");
        try { Object[] r = new app.auth.PasswordLoginTask(login, "alice", "Alice#2026").doInBackground(); System.out.println("DIRECT " + java.util.Arrays.toString(r)); } catch (Throwable t) { t.printStackTrace(System.out); }
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        login.findViewById(R.id.sign_in_button).performClick();
        Activity top = host.settle();
        for (int i = 0; i < 5; i++) { try { Thread.sleep(1000); } catch (Exception e) {} top = host.settle(); System.out.println("ROUND " + top); }
        for (Object c : host.stack) System.out.println("STACK " + ((org.robolectric.android.controller.ActivityController) c).get());
        for (standin.StandInServer.Request r : standin.StandInServer.running.received) System.out.println("REQ " + r.path + " " + r.body);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(String.valueOf(top), top instanceof MainActivity);
    }
}

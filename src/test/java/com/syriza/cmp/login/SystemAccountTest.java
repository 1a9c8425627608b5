package com.syriza.cmp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemAccountTest {

    @Test
    public void savedSystemAccountSignsInThroughTheChooser() {
        Host host = Steps.newProcess();
        assertTrue(Steps.signedIn(host, "alice", "Alice#2026") instanceof MainActivity);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals(1, am.getAccountsByType("com.quanta.syriza.camp").length);

        Steps.prefs().edit().clear().commit();
        host = Steps.newProcess();
        LoginNewActivity login = (LoginNewActivity) host.launch(LauncherActivity.class);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        login.findViewById(R.id.sign_in_button_camp).performClick();
        Host h = host;
        System.out.println("CHOOSER " + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Activity top = Steps.await(host, () -> h.top() instanceof MainActivity);
        for (Object c : host.stack) System.out.println("STACK " + ((org.robolectric.android.controller.ActivityController) c).get());
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(top), top instanceof MainActivity);
        assertEquals("U1001", Steps.prefs().getString("current_user", ""));
    }
}

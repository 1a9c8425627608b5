/*
 * Tests on Robolectric of where the launcher leads and what it logs. With no saved account,
 * launching ends on the login screen with its account and password fields showing. Recreating the
 * launcher after a screen turn must add no 'CloseApp' row to the event log.
 */
package com.syriza.cmp.freecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.syriza.cmp.login.LoginNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.tracker.log.LogCleaner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void withoutSavedAccountTheLauncherEndsOnTheLoginScreen() {
        // launch settles the looper and any activities started on the way, so top is the screen
        // the launcher hands over to, not the launcher itself.
        Activity top = new Host().launch(LauncherActivity.class);

        assertTrue(top instanceof LoginNewActivity);
        assertEquals(View.VISIBLE, top.findViewById(R.id.account).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.password).getVisibility());
        assertTrue(top.findViewById(R.id.account).isShown());
    }

    /** Turning the screen while the launcher shows logs no close of the app. */
    @Test
    public void turningTheScreenAtTheLauncherLogsNoClose() {
        new Host();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        LogCleaner events = new LogCleaner(launcher.get(), 1);
        // The count is taken first, so the test compares before and after instead of needing an
        // empty log.
        long closes = events.countWhere("event1 = 'CloseApp'", null);
        launcher.recreate();
        assertEquals(closes, events.countWhere("event1 = 'CloseApp'", null));
    }
}

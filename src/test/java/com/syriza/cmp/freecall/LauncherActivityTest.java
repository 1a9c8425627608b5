/*
 * Checks that launching LauncherActivity with no saved account leaves the login screen on top,
 * with its account and password fields showing.
 */
package com.syriza.cmp.freecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.syriza.cmp.login.LoginNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void withoutSavedAccountTheLauncherEndsOnTheLoginScreen() {
        Activity top = new Host().launch(LauncherActivity.class);

        assertTrue(top instanceof LoginNewActivity);
        assertEquals(View.VISIBLE, top.findViewById(R.id.account).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.password).getVisibility());
        // isShown also requires every ancestor to be visible and the view to be attached, which
        // getVisibility alone does not check.
        assertTrue(top.findViewById(R.id.account).isShown());
    }
}

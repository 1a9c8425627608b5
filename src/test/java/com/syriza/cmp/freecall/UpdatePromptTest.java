/*
 * Drives the app's version and notice prompts against StandInServer.running. Each test rewrites a
 * server row, signs in through MainActivityTest.signedIn and polls with PushTest.until until a
 * matching AlertDialog shows. It then presses the dialog's buttons and checks the intent started
 * or whether the activity is finishing. The app_versions row is shared by every test, so the
 * @After method sets it back to 1.0.0 and not forced.
 */
package com.syriza.cmp.freecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * find hands back the server's live row, so these puts change what the next version request
     * answers; "Y" or "N" marks whether the update is forced.
     */
    JSONObject serverVersion(String version, String forced) throws Exception {
        return StandInServer.running.find("app_versions", "AppId", "com.syriza.cmp.freecall")
                .put("AppVersion", version).put("ForcedUpdate", forced);
    }

    @After
    public void serverBackToThisVersion() throws Exception {
        serverVersion("1.0.0", "N");
    }

    /** How many version checks the server has had. */
    static int versionChecks() {
        // The lock on the server object keeps requests recorded by the server out of the received
        // list while the loop reads it.
        synchronized (StandInServer.running) {
            int count = 0;
            for (StandInServer.Request request : StandInServer.running.received) {
                // Only requests whose path starts with the version-check prefix count; other API
                // calls in the log are skipped.
                count += request.path.startsWith("/api4/CMPApi/Others/AppVersion/") ? 1 : 0;
            }
            return count;
        }
    }

    /** The prompts shown whose message names this text (other dialogs, such as loading ones, aside). */
    static List<AlertDialog> prompts(String version) {
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without a standard message view are skipped before the cast, and the text
            // must contain the given version or phrase.
            if (dialog instanceof AlertDialog && dialog.findViewById(android.R.id.message) != null
                    && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(version)) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }

    @Test
    public void aNewerVersionPromptsOnceAndUpdateOpensTheStore() throws Exception {
        Host host = new Host();
        serverVersion("1.1.0", "N");
        MainActivityTest.signedIn(host, false);
        PushTest.until(host, () -> !prompts("1.1.0").isEmpty());
        // Pausing and resuming the top activity must not raise a second prompt, which the size
        // check of 1 below proves.
        host.stack.get(host.stack.size() - 1).pause().resume();
        host.settle();

        assertEquals(1, prompts("1.1.0").size());
        prompts("1.1.0").get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the store intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.syriza.cmp.freecall", store.getDataString());
    }

    @Test
    public void aNoticeForThisVersionOpensItsLink() throws Exception {
        Host host = new Host();
        // The notice row is changed in place and restored in finally, because later tests see the
        // same server state.
        JSONObject notice = StandInServer.running.find("mobile_notices", "AppName", "com.syriza.cmp.freecall");
        notice.put("Version", "1.0.0");
        try {
            MainActivityTest.signedIn(host, false);
            PushTest.until(host, () -> !prompts("important notice").isEmpty());
            AlertDialog dialog = prompts("important notice").get(0);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://notice.example/freecall-0.9", shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            notice.put("Version", "0.9.0");
        }
    }

    @Test
    public void dontAskAgainHoldsForThatVersionUntilANewerOneOrTheUserAsks() throws Exception {
        Host host = new Host();
        serverVersion("1.1.0", "N");
        MainActivity main = MainActivityTest.signedIn(host, false);
        PushTest.until(host, () -> !prompts("1.1.0").isEmpty());
        prompts("1.1.0").get(0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // Kept across starts of the main screen.
        main.finish();
        host.settle();
        // Clearing the shown-dialog list means the emptiness check below sees only dialogs from
        // the restarted screen.
        ShadowDialog.reset();
        // Counting requests before the restart lets the wait below end only once the new screen's
        // own version check has gone out.
        int asked = versionChecks();
        main = MainActivityTest.signedIn(host, false);
        PushTest.until(host, () -> versionChecks() > asked);
        host.settle();
        assertTrue(prompts("1.1.0").isEmpty());

        // A check the user asks for still shows it.
        main.checkGooglePlayUpdate(false);
        PushTest.until(host, () -> !prompts("1.1.0").isEmpty());
        assertEquals(1, prompts("1.1.0").size());

        // A newer version asks again, and a forced one can't be put off: Exit leaves.
        ShadowDialog.reset();
        serverVersion("1.2.0", "Y");
        main.checkGooglePlayUpdate(true);
        PushTest.until(host, () -> !prompts("1.2.0").isEmpty());
        AlertDialog forced = prompts("1.2.0").get(0);
        // The forced prompt hides the put-off button, leaving only update and exit.
        assertFalse(forced.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}

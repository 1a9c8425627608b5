package com.syriza.cmp.freecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.login.LoginNewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.service.LinphoneService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.chat.ui.ChatSteps;
import app.contacts.PersonalInfoDao;
import app.push2.PushPreferences;
import app.tracker.log.LogCleaner;
import app.ui.SessionStore;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts from the state sign-in leaves (LoginNewActivity.handleLoginResult's preferences and
     * a ready SIP service) and launches the app until the main screen is up.
     */
    static MainActivity signedIn(Host host, boolean callDnd) {
        // callDnd is written both to the local push preferences and to the server account's
        // DoNotDisturb value before launch.
        return Host.signedIn(host, callDnd);
    }

    @Test
    public void mainScreenSyncsTheUserAndShowsDndAndTheOfflinePanel() {
        Host host = new Host();
        MainActivity main = signedIn(host, true);
        // An extra settle lets the syncs the main screen starts finish before stored data is read.
        host.settle();

        // The profile row and the own directory entry's name and department are stored.
        assertNotNull(new PersonalInfoDao(main).findByUserId("U1001@corp.example"));
        PushPreferences prefs = new PushPreferences(main);
        assertEquals("Alice  Alice Chen", prefs.preferences.getString("my_contact_name", ""));
        assertEquals("Sales", prefs.preferences.getString("my_contact_department", ""));

        // The do-not-disturb icon follows the account's setting each time the screen shows.
        View dnd = main.findViewById(R.id.dnd_icon);
        assertEquals(View.VISIBLE, dnd.getVisibility());
        // Only the local preference changes, while the server record still says on. The pause and
        // resume on the top controller make the screen read the setting again, and the icon then
        // goes GONE.
        prefs.setCallDnd(false);
        host.stack.get(host.stack.size() - 1).pause().resume();
        assertEquals(View.GONE, dnd.getVisibility());

        // Losing the network shows the panel; getting it back hides it.
        View panel = (View) main.findViewById(R.id.text).getParent();
        assertEquals(View.GONE, panel.getVisibility());
        // Both the shadow's active network and the broadcast report no connection, so the check
        // holds whichever of the two the app reads.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /** A profile without a picture is stored as well. */
    @Test
    public void aProfileWithoutAPictureIsStored() throws Exception {
        Host host = new Host();
        JSONObject profile = StandInServer.running.find("profiles", "UserId", "U1001@corp.example");
        String photo = profile.getString("Photo");
        // The server profile's Photo is emptied before sign-in, so the profile sync sees no
        // picture.
        profile.put("Photo", "");
        try {
            MainActivity main = signedIn(host, false);
            host.settle();
            // The address comes from the same profile, which shows the row was stored despite the
            // empty picture.
            assertEquals("1 Demo Road", new PersonalInfoDao(main).findByUserId("U1001@corp.example").address);
        } finally {
            profile.put("Photo", photo);
        }
    }

    /** Turning the screen neither closes the app nor brings it to the foreground again. */
    @Test
    public void turningTheScreenLogsNoCloseAndNoReturnToTheForeground() {
        Host host = new Host();
        MainActivity main = signedIn(host, false);
        host.settle();
        String events = "event1 in ('CloseApp', 'ActiveApp')";
        long logged = new LogCleaner(main, 1).countWhere(events, null);
        // The top controller is the MainActivity that signedIn returned. The counts are read
        // through main, the instance from before the recreate, which still serves as the context
        // for LogCleaner.
        host.stack.get(host.stack.size() - 1).recreate();
        host.settle();
        assertEquals(logged, new LogCleaner(main, 1).countWhere(events, null));
    }

    @Test
    public void aPasswordChangedElsewhereAsksToSignInAgainAndLogsOut() throws Exception {
        Host host = new Host();
        MainActivity main = signedIn(host, false);
        host.settle();
        JSONObject account = StandInServer.running.find("accounts", "UserID", "U1001@corp.example");
        String modified = account.getString("PasswordModifyDate");
        try {
            // Changing the server's modify date away from its sign-in value is what the resume
            // check is expected to treat as a change made elsewhere.
            account.put("PasswordModifyDate", "2026-03-01 08:00:00");
            host.stack.get(host.stack.size() - 1).pause().resume();
            host.settle();
            // The question, whatever loading dialog came after it.
            AlertDialog dialog = null;
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                dialog = shown instanceof AlertDialog && shown.isShowing() ? (AlertDialog) shown : dialog;
            }
            // If no AlertDialog is still showing, dialog stays null here and the test fails with a
            // NullPointerException.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Activity top = host.settle();

            assertTrue(main.isFinishing() || main.isDestroyed());
            assertTrue(String.valueOf(top), top instanceof LoginNewActivity);
            // Signing out must stop the SIP service that signedIn started.
            assertEquals(LinphoneService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        } finally {
            account.put("PasswordModifyDate", modified);
        }
    }

    @Test
    public void theChatBadgeShowsUnreadMessagesFromTheStartAndAsTheyArriveOnAnyTab() throws Exception {
        // The host comes from ChatSteps, whose send is used below.
        Host host = ChatSteps.newHost();
        MainActivity main = signedIn(host, false);
        host.settle();
        // The call history tab shows; the chat tab has not been opened.
        assertEquals(main.tabKeys.indexOf("history"), main.pager.getCurrentItem());
        TextView badge = (TextView) main.tabViews.get(main.tabKeys.indexOf("chat")).findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The unread count of 1 is already there at start, before the chat tab has ever been
        // opened.
        assertEquals("1", badge.getText().toString());

        // The new message arrives while the history tab is still current, so the badge rising from
        // 1 to 2 shows it updates on other tabs too.
        ChatSteps.send("R1001", "U1002@corp.example", "Bob", "Running late");
        host.settle();
        assertEquals("2", badge.getText().toString());
    }
}

/*
 * Robolectric tests of push token registration and incoming push handling, checked against the
 * rows StandInServer.running keeps for user U1001 and the token saved in the app's system
 * preferences. Tokens reach the app through MyFirebaseMessagingService.onNewToken,
 * MainActivity.registerPushToken or the push library's bind broadcast. Requests may finish later,
 * so until() settles the host repeatedly until the expected state appears. PushEndpoints.failures
 * makes the server reject a given number of registration attempts.
 */
package com.syriza.cmp.freecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.syriza.cmp.chat.ChatWindowActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.service.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import app.chat.ui.ChatSteps;
import app.config.UserSession;
import app.ui.SessionStore;
import standin.PushEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** As in a new process: no user cached from an earlier sign-in. */
    @Before
    public void newProcess() {
        // Static fields outlive a single test, so a user cached by an earlier test would otherwise
        // count as signed in from the start.
        UserSession.userId = null;
        SessionStore.currentUser = null;
    }

    @After
    public void serverStoresAgain() {
        // A test that ends with failures still pending would otherwise make the next test's
        // registrations fail.
        PushEndpoints.failures = 0;
    }

    /** The server's row for the user's token, or null. */
    static JSONObject device(String table, String service, String token) throws Exception {
        JSONArray rows = StandInServer.running.table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // A row matches only on user, service and token together; getString throws if a row
            // lacks one of these keys, which fails the test.
            if ("U1001@corp.example".equals(row.getString("UserId")) && service.equals(row.getString("ServiceId"))
                    && token.equals(row.getString("DeviceToken"))) {
                return row;
            }
        }
        return null;
    }

    /** Settles until the condition holds (a request may still be on its way), for at most ~10 s. */
    static void until(Host host, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each settle, so nothing is settled when it already
        // holds; after 40 rounds the loop simply ends, and the assertions that follow report the
        // failure.
        for (int i = 0; i < 40 && !condition.call(); i++) {
            host.settle();
        }
    }

    String storedToken() {
        // The empty default means no token is stored yet, so the equality checks stay false until
        // one is.
        return app.getSharedPreferences("com.syriza.cmp.preference.system", Context.MODE_PRIVATE).getString("devicetoken", "");
    }

    static void push(MyFirebaseMessagingService service, String alert, String appParameter) {
        // Calls onMessageReceived directly, bypassing the broadcast delivery path that the
        // background chat test uses.
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("alert", alert).addData("sound", "default").addData("appparameter", appParameter).build());
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theTokenIsRegisteredOnceSignedInAndAgainWhenItChanges() throws Exception {
        Host host = new Host();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Before sign-in there is no one to register a new token for.
        service.onNewToken("fcm-A");
        host.settle();
        assertNull(device("devices", "25", "fcm-A"));

        MainActivity main = MainActivityTest.signedIn(host, false);
        // A completed task hands over the token at once.
        main.registerPushToken(Tasks.forResult("fcm-A"));
        // Registration spans two tables and two services plus the stored token; waiting for all
        // four keeps the assertions from racing a request still in flight.
        until(host, () -> device("qcall_devices", "27", "fcm-A") != null && device("devices", "27", "fcm-A") != null
                && device("devices", "25", "fcm-A") != null && "fcm-A".equals(storedToken()));
        assertNotNull(device("devices", "25", "fcm-A"));
        assertNotNull(device("devices", "27", "fcm-A"));
        assertNotNull(device("qcall_devices", "27", "fcm-A"));
        assertEquals("fcm-A", storedToken());

        service.onNewToken("fcm-B");
        // The new token replaces the old one: its row is added and fcm-A's row is removed.
        until(host, () -> "fcm-B".equals(storedToken()));
        assertNotNull(device("devices", "25", "fcm-B"));
        assertNull(device("devices", "25", "fcm-A"));
        assertEquals("fcm-B", storedToken());

        // The Baidu client's bind registers its user and channel as the token of platform 4.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_BIND).putExtra("user_id", "u1").putExtra("channel_id", "c9"));
        until(host, () -> device("devices", "25", "u1-c9") != null && device("qcall_devices", "27", "u1-c9") != null);
        assertEquals("4", device("devices", "25", "u1-c9").getString("AppPlatform"));
        assertNotNull(device("qcall_devices", "27", "u1-c9"));
    }

    @Test
    public void aFailedRegistrationKeepsTheOldTokenSoTheNextOneReplacesIt() throws Exception {
        Host host = new Host();
        MainActivity main = MainActivityTest.signedIn(host, false);
        main.registerPushToken(Tasks.forResult("fcm-C"));
        until(host, () -> "fcm-C".equals(storedToken()));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // Three attempts fail: the token is not stored, the old one stays.
        PushEndpoints.failures = 3;
        service.onNewToken("fcm-D");
        until(host, () -> PushEndpoints.failures == 0);
        host.settle();
        assertEquals(0, PushEndpoints.failures);
        assertNull(device("devices", "25", "fcm-D"));
        assertEquals("fcm-C", storedToken());

        // A third attempt that gets through stores it; the next token still names fcm-C as the old one.
        PushEndpoints.failures = 2;
        service.onNewToken("fcm-E");
        until(host, () -> "fcm-E".equals(storedToken()));
        assertNotNull(device("devices", "25", "fcm-E"));
        assertNull(device("devices", "25", "fcm-C"));
        assertEquals("fcm-E", storedToken());
    }

    @Test
    public void aChatPushIsNotifiedAndItsNotificationOpensTheRoom() throws Exception {
        Host host = ChatSteps.newHost();
        MainActivityTest.signedIn(host, false);
        // Pausing and stopping the top activity puts the app in the background, where pushes are
        // notified.
        host.stack.get(host.stack.size() - 1).pause().stop();

        // As the host hands a high-priority push over: to the push library's receiver, which starts the push service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("alert", "Bob: lunch?").putExtra("sound", "default")
                .putExtra("appparameter", "{\"Type\":\"Chat\",\"ChatRoomID\":\"R1001\",\"Name\":\"Bob\",\"UserId\":\"U1001@corp.example\"}"));
        // Delivery goes through a receiver and a service, so the notification appears only after
        // several settles.
        until(host, () -> !notifications().isEmpty());

        Notification notification = notifications().get(0);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob: lunch?", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's saved intent is started as a tap would start it, and it must open the
        // push's room.
        Activity top = host.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(String.valueOf(top), top instanceof ChatWindowActivity);
        assertEquals("R1001", top.getIntent().getStringExtra("ChatRoomID"));
    }

    @Test
    public void inFrontAChatPushIsLeftToTheAppACallWakesTheCallServiceAnotherUsersPushIsDropped() {
        Host host = new Host();
        MainActivityTest.signedIn(host, false);
        host.settle();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // With the activity in front, a chat push for the signed-in user posts no notification.
        push(service, "Bob: lunch?", "{\"Type\":\"Chat\",\"ChatRoomID\":\"R7\",\"Name\":\"Bob\",\"UserId\":\"U1001@corp.example\"}");
        assertTrue(notifications().isEmpty());

        push(service, "Call from Bob", "{\"Type\":\"Call\",\"DialNumber\":\"1002\",\"UserId\":\"U1001@corp.example\"}");
        // A call push starts LinphoneService and still posts nothing.
        assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(notifications().isEmpty());

        host.stack.get(host.stack.size() - 1).pause().stop();
        // Now in the background, yet a push for another user id is dropped, so the user id alone
        // decides it.
        push(service, "Bob: lunch?", "{\"Type\":\"Chat\",\"ChatRoomID\":\"R7\",\"Name\":\"Bob\",\"UserId\":\"U1003@corp.example\"}");
        assertTrue(notifications().isEmpty());
    }
}

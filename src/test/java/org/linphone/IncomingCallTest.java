/*
 * Drives incoming SIP calls through LinphoneManager's core on a main screen prepared by CallSteps.
 * An answered call is logged as answered with no badge, and a call ended before answering is
 * logged as missed and raises the badge. A missed-call notice from the server is counted once,
 * even after the main screen is recreated. Do-not-disturb and a busy line decline calls as busy
 * and count each once, and a call from a host other than the company PBX ends at once. receiveType
 * reads the call log that the badge checks rely on.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;

import app.contacts.ContactTable;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {


    /** The newest call record's receive type ("2" missed, "1" answered) for a caller. */
    static String receiveType(Activity context, String number) {
        // Selects this number's rows whose directiontype is '2', newest first by _id.
        Cursor c = new ContactTable(context, 0).query(null, "dialNumber=? and directiontype = '2'", new String[]{number}, "_id desc");
        // Returns null when the number has no such record.
        String type = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("receivetype")) : null;
        c.close();
        return type;
    }

    @Test
    public void anIncomingCallRingsIsAnsweredAndAnUnansweredOneCountsAsMissed() {
        Host host = new Host();
        MainActivity main = CallSteps.signedInWithVoip(host, false);
        // The main screen's start must have registered the SIP account before any call can arrive.
        assertEquals(RegistrationState.Ok, main.sipService.registrationState);
        Core core = LinphoneManager.getCore();

        Call call = core.receiveCall("\"Bob Lin\" <sip:1002@sip.example>", null);
        // The ringing screen is the top activity once the incoming call is handled.
        Activity ringing = host.settle();
        assertTrue(ringing instanceof CallIncomingActivity);
        assertEquals("Bob Lin", ((TextView) ringing.findViewById(R.id.call_name)).getText().toString());
        ringing.findViewById(R.id.btn_answer).performClick();
        Activity inCall = host.settle();
        assertTrue(inCall instanceof CallActivity);
        inCall.findViewById(R.id.btn_hang_up).performClick();
        // Hanging up returns to the same main screen instance.
        assertSame(main, host.settle());
        assertEquals("1", receiveType(main, "1002"));
        // An answered call leaves the missed-call badge at zero.
        assertEquals(0, main.callBadgeCount);

        Call missed = core.receiveCall("\"Bob Lin\" <sip:1002@sip.example>", null);
        assertTrue(host.settle() instanceof CallIncomingActivity);
        // The caller hangs up before any answer, which is what makes the call missed.
        core.remoteEnded(missed, Reason.None, null);
        assertSame(main, host.settle());
        assertEquals("2", receiveType(main, "1002"));
        // The one missed call raises the badge to 1.
        assertEquals(1, main.callBadgeCount);
    }

    @Test
    public void aMissedCallNoticeLeftOnTheServerIsCountedOnce() {
        Host host = new Host();
        // Bob's app leaves Alice a missed-call notice when his call to her goes unanswered.
        app.addressbook.PushNotificationHelper.sendPushMessage(org.robolectric.RuntimeEnvironment.getApplication(),
                "U1002@corp.example", "C001", "U1002@corp.example", "Bob Lin", "C001", "U1001@corp.example", true);
        // Settling lets the notice reach the server before the main screen syncs it.
        host.settle();

        MainActivity main = CallSteps.signedInWithVoip(host, false);
        assertEquals(1, main.callBadgeCount);
        // Synced again (the main screen opens once more), the notice is not counted twice.
        MainActivity again = (MainActivity) host.stack.get(host.stack.size() - 1).recreate().get();
        host.settle();
        assertEquals(1, again.callBadgeCount);
    }

    @Test
    public void doNotDisturbAndABusyLineDeclineTheCallAndCountItMissedOnce() {
        Host host = new Host();
        MainActivity main = CallSteps.signedInWithVoip(host, true);
        Core core = LinphoneManager.getCore();

        // Do-not-disturb: declined as busy without ringing, one missed call.
        Call call = core.receiveCall("sip:1002@sip.example", null);
        // Under do-not-disturb no ringing screen opens, and the main screen stays on top.
        assertSame(main, host.settle());
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
        assertEquals(Reason.Busy, call.getErrorInfo().getReason());
        assertEquals(1, main.callBadgeCount);
        assertEquals("2", receiveType(main, "1002"));

        // A second call while one is going on: declined as busy, counted once more.
        new app.push2.PushPreferences(main).setCallDnd(false);
        // With do-not-disturb switched off, this call rings normally.
        Call first = core.receiveCall("sip:1003@sip.example", null);
        assertTrue(host.settle() instanceof CallIncomingActivity);
        Call second = core.receiveCall("sip:1004@sip.example", null);
        assertEquals(Call.Status.Declined, second.getCallLog().getStatus());
        // The second call is declined while the first is ringing, so at most one call is held.
        assertFalse(core.getCalls().length > 1);
        core.declineCall(first, Reason.Declined);
        host.settle();
        // The total is 2: one for the do-not-disturb call and one for the busy second call;
        // declining the first call here adds none.
        assertEquals(2, main.callBadgeCount);

        // A call from a host that is not the company's PBX is ended at once.
        Call stranger = core.receiveCall("sip:999@elsewhere.example", null);
        // The call from outside the PBX is ended during receiveCall itself, leaving no call in the
        // core.
        assertEquals(0, core.getCallsNb());
        assertSame(main, host.settle());
        // The badge stays at 2, so the ended call is not counted as missed.
        assertEquals(2, main.callBadgeCount);
    }
}

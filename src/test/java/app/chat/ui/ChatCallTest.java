/*
 * Tests the call button in Alice's one-to-one chat with Bob. callBob signs in with VoIP, opens the
 * chat tab and Bob's room, and presses call. Bob's account on the server decides the outcome. A
 * Voip object with CanUseVOIP "1" lets the call go to his SIP username. Without it a toast refuses
 * the call. With ValidFlag "N" a confirmation dialog must be accepted first. tearDown restores
 * Bob's account because the tests edit the shared StandInServer.running object.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallSteps;
import org.linphone.LinphoneManager;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatCallTest {

    /**
     * Returns the JSON object the server holds for Bob's account, so puts and removes on it change
     * what the app is told about him.
     */
    static JSONObject bob() {
        return StandInServer.running.find("accounts", "UserID", "U1002@corp.example");
    }

    @After
    public void tearDown() throws Exception {
        // Removing Voip and setting ValidFlag back to "Y" returns Bob's account to the state the
        // tests start from.
        bob().remove("Voip");
        bob().put("ValidFlag", "Y");
    }

    /** Alice's chat with Bob, signed in with her VoIP account; its call button pressed. */
    static ChatWindowFragment callBob(Host host) {
        MainActivity main = CallSteps.signedInWithVoip(host, false);
        int tab = main.tabKeys.indexOf("chat");
        main.pager.setCurrentItem(tab, false);
        host.settle();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, (ChatRoomFragment) main.pages.get(tab));
        // Pressing call makes the app look Bob up before any call is placed. Settling lets that
        // lookup and any screen it starts finish.
        chat.getView().findViewById(R.id.call).performClick();
        host.settle();
        return chat;
    }

    /** J25 (chat): the call button looks Bob up and calls his account through the call screens. */
    @Test
    public void aCallFromAChatReachesTheOtherMember() throws Exception {
        Host host = ChatSteps.newHost();
        // Gives Bob a usable VoIP account before calling, so this case places the call.
        bob().put("Voip", new JSONObject().put("CanUseVOIP", "1"));
        callBob(host);
        Activity outgoing = host.top();
        assertTrue(outgoing instanceof CallOutgoingActivity);
        Core core = LinphoneManager.getCore();
        assertEquals("u1002_corp.example", core.getCurrentCall().getRemoteAddress().getUsername());
        // Ending the call and settling leaves the host without a current call or call screen.
        core.terminateCall(core.getCurrentCall());
        host.settle();
    }

    /**
     * A callee who cannot take free calls is not called; one whose account is not in effect is
     * called only once the user agrees.
     */
    @Test
    public void aCalleeNotReadyForFreeCallsIsNotCalledWithoutTheUser() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = callBob(host);
        // With no Voip entry, Bob cannot take free calls, so only a toast appears and no call
        // exists.
        assertEquals(host.top().getString(R.string.freecalll_call_no_authorized_another), ShadowToast.getTextOfLatestToast());
        assertNull(LinphoneManager.getCore().getCurrentCall());

        // put returns the same object, so the chained call also sets ValidFlag "N" on Bob's
        // account.
        bob().put("Voip", new JSONObject().put("CanUseVOIP", "1")).put("ValidFlag", "N");
        chat.getView().findViewById(R.id.call).performClick();
        host.settle();
        // No call exists yet, because the dialog is still waiting for the user's answer.
        assertNull(LinphoneManager.getCore().getCurrentCall());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle() instanceof CallOutgoingActivity);
        Core core = LinphoneManager.getCore();
        assertEquals("u1002_corp.example", core.getCurrentCall().getRemoteAddress().getUsername());
        core.terminateCall(core.getCurrentCall());
        host.settle();
    }
}

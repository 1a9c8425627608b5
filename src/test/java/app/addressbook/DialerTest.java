/*
 * Drives the dialer tab of a signed-in main screen under Robolectric. It opens the tab, presses
 * numpad keys by their labels and places a call through the outgoing and in-call screens. It then
 * checks the call history and what survives recreating the activity. openDialer and type are the
 * shared steps, and each test builds its own Host. Every UI action is followed by host.settle() so
 * that queued work and newly started activities run before the asserts. The second test hands the
 * dialer a contact pick by calling onActivityResult directly instead of going through the contacts
 * screen.
 */
package app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallSteps;
import org.linphone.LinphoneManager;
import org.linphone.call.CallActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.ContactTable;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /**
     * Finds the dialer tab by its key rather than by a fixed index, because tabKeys, tabViews and
     * pages share one index order. Clicking the tab view and settling lets the page's fragment be
     * created before it is read. If no "dialer" key exists, indexOf gives -1 and the list lookups
     * throw.
     */
    static DialerFragment openDialer(Host host, MainActivity main) {
        int tab = main.tabKeys.indexOf("dialer");
        main.tabViews.get(tab).performClick();
        host.settle();
        return (DialerFragment) main.pages.get(tab);
    }

    /**
     * Presses each digit by scanning every numpad row for a button whose label equals that
     * character, so the layout's order does not matter. A character with no matching key is
     * skipped without a click. A label shared by two buttons would click both. The casts assume
     * numpad holds only rows of Buttons.
     */
    static void type(DialerFragment dialer, String digits) {
        ViewGroup pad = (ViewGroup) dialer.getView().findViewById(R.id.numpad);
        for (char digit : digits.toCharArray()) {
            for (int row = 0; row < pad.getChildCount(); row++) {
                ViewGroup line = (ViewGroup) pad.getChildAt(row);
                for (int key = 0; key < line.getChildCount(); key++) {
                    Button button = (Button) line.getChildAt(key);
                    if (button.getText().toString().equals(String.valueOf(digit))) {
                        button.performClick();
                    }
                }
            }
        }
    }

    @Test
    public void aNumberDialedWithAPickedRulePlacesTheCallThroughTheCallScreens() {
        Host host = new Host();
        MainActivity main = CallSteps.signedInWithVoip(host, false);
        DialerFragment dialer = openDialer(host, main);

        // The company's rule buttons (FreeCall/QueryPhoneRuleForDialPad): Taipei, Kaohsiung, MVPN.
        assertEquals(3, dialer.headerContainer.getChildCount());
        // Index 1 is the second rule button. Clicking it selects that rule and sets
        // siteDescription to the extension-call label followed by the rule's name.
        dialer.headerContainer.getChildAt(1).performClick();
        assertEquals(main.getString(R.string.call_extnumber) + "-Kaohsiung", dialer.siteDescription.getText().toString());
        type(dialer, "2001");
        assertEquals("2001", dialer.addressText.getText().toString());

        dialer.callButton.performClick();
        // Pressing call starts the outgoing call screen, and settle returns whichever activity is
        // now on top.
        Activity outgoing = host.settle();
        assertTrue(outgoing instanceof CallOutgoingActivity);
        Core core = LinphoneManager.getCore();
        Call call = core.getCurrentCall();
        // The rule's prefix is dialed before the number, and the PBX code before both.
        assertEquals("pbx01khh2001", call.getRemoteAddress().getUsername());
        assertEquals("sip.example", call.getRemoteAddress().getDomain());

        // remoteRinging and remoteAnswered push call state from the core, which drive the outgoing
        // screen's status text and then the switch to CallActivity.
        core.remoteRinging(call);
        assertEquals(main.getString(R.string.call_status_ringing),
                ((TextView) outgoing.findViewById(R.id.call_status)).getText().toString());
        core.remoteAnswered(call);
        Activity inCall = host.settle();
        assertTrue(inCall instanceof CallActivity);
        inCall.findViewById(R.id.btn_hang_up).performClick();
        // Hanging up finishes the call screens, so the same main activity is on top again.
        assertSame(main, host.settle());

        // The call is in the user's history as an outgoing free extension call.
        Cursor c = new ContactTable(main, 0).query(null, "userCampId=?", new String[]{"U1001@corp.example"}, "_id desc");
        assertTrue(c.moveToFirst());
        // History keeps the rule prefix and the number as "KHH2001", without the PBX code that
        // went into the SIP username "pbx01khh2001".
        assertEquals("KHH2001", c.getString(c.getColumnIndexOrThrow("dialNumber")));
        assertEquals("2", c.getString(c.getColumnIndexOrThrow("dialtype")));
        assertEquals("1", c.getString(c.getColumnIndexOrThrow("directiontype")));
        c.close();

        // The picked rule is kept when the dialer opens again.
        MainActivity again = (MainActivity) host.stack.get(host.stack.size() - 1).recreate().get();
        host.settle();
        DialerFragment reopened = null;
        for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialerFragment) {
                reopened = (DialerFragment) fragment;
            }
        }
        assertEquals(main.getString(R.string.call_extnumber) + "-Kaohsiung", reopened.siteDescription.getText().toString());
        // The restored state covers the selected rule button's activated mark as well as the
        // description text.
        assertTrue(reopened.headerContainer.getChildAt(1).isActivated());
    }

    /** A number picked from the phone's contacts stays when the dialer opens again. */
    @Test
    public void aContactsNumberIsKeptWhenTheDialerOpensAgain() {
        Host host = new Host();
        MainActivity main = CallSteps.signedInWithVoip(host, false);
        // Feeds the dialer the extras a contacts pick returns: a display name, an empty
        // PrefixNumber and a number written with punctuation.
        openDialer(host, main).onActivityResult(DialerFragment.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("FromContacts", true).putExtra("PrefixText", "Carol").putExtra("PrefixNumber", "").putExtra("Text", "(02) 1234-5678"));
        MainActivity again = (MainActivity) host.stack.get(host.stack.size() - 1).recreate().get();
        host.settle();
        DialerFragment reopened = openDialer(host, again);
        // The number is kept with its parentheses, spaces and dash removed, so "(02) 1234-5678"
        // becomes "0212345678". PrefixText becomes the site description.
        assertEquals("0212345678", reopened.addressText.getText().toString());
        assertEquals("Carol", reopened.siteDescription.getText().toString());
    }
}

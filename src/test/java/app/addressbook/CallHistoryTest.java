/*
 * A Robolectric scenario for the call history tab. After sign-in, the core receives one answered
 * call and one missed call. The test then checks the all and missed lists and the name looked up
 * for the unknown extension. It also checks the missed row after the activity is recreated and the
 * detail screen it opens. Last, it deletes the missed record through the list's action mode. The
 * records helper counts the signed-in user's rows in history table 0 under an extra SQL condition.
 */
package app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.addressbook.AddressBookDetailActivity;
import com.syriza.cmp.addressbook.AddressBookDetailFragment;
import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallSteps;
import org.linphone.LinphoneManager;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.contacts.ContactTable;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    static int records(MainActivity main, String where) {
        // where is appended after the user filter, so it must be a complete SQL condition such as
        // receivetype = '2'.
        Cursor c = new ContactTable(main, 0).query(null, "userCampId=? and " + where, new String[]{"U1001@corp.example"}, null);
        int n = c.getCount();
        // Closed before returning, so repeated counts do not leave cursors open.
        c.close();
        return n;
    }

    @Test
    public void callsAreListedAllAndMissedTheCallerIsNamedAndRecordsAreDeleted() {
        Host host = new Host();
        // The history starts empty (the tests share the process's database).
        new ContactTable(RuntimeEnvironment.getApplication(), 0).delete(null, null);
        MainActivity main = CallSteps.signedInWithVoip(host, false);
        // The history page is found by its key in tabKeys rather than by a fixed position.
        CallHistoryFragment history = (CallHistoryFragment) main.pages.get(main.tabKeys.indexOf("history"));
        // Registered, with permissions and notifications allowed: no notice.
        assertEquals(View.GONE, history.noticeBar.getVisibility());

        // Bob calls from extension 1002 and is answered; Sam 01 calls from extension 3001 and is missed.
        Core core = LinphoneManager.getCore();
        // receiveCall, acceptCall and terminateCall give one answered incoming call, with settle
        // letting the app handle each state change.
        Call answered = core.receiveCall("sip:1002@sip.example", null);
        host.settle();
        core.acceptCall(answered);
        core.terminateCall(answered);
        host.settle();
        // remoteEnded on a fresh incoming call that was never accepted leaves one missed call.
        core.remoteEnded(core.receiveCall("sip:3001@sip.example", null), Reason.None, null);
        host.settle();
        // The lists follow the new records by themselves.

        AddressBookFragment all = (AddressBookFragment) history.pagerAdapter.fragmentCache[0];
        AddressBookFragment missed = (AddressBookFragment) history.pagerAdapter.fragmentCache[1];
        assertEquals(2, all.getListAdapter().getCount());
        assertEquals(1, missed.getListAdapter().getCount());

        // The unknown extension is looked up (side code and extension) and named.
        Cursor named = new ContactTable(main, 0).query(null, "dialNumber=?", new String[]{"3001"}, null);
        assertTrue(named.moveToFirst());
        assertEquals("Sam 01", named.getString(named.getColumnIndexOrThrow("chineseName")));
        assertEquals("U3001@corp.example", named.getString(named.getColumnIndexOrThrow("receiverid")));
        named.close();
        // Opened again, the history names him.
        main = (MainActivity) host.stack.get(host.stack.size() - 1).recreate().get();
        host.settle();
        missed = null;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // Only added pages are searched, because getChildFragmentManager throws on a fragment
            // that is not attached.
            for (Fragment list : page.isAdded() ? page.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                // The missed list is the AddressBookFragment with missedCallsOnly set.
                if (list instanceof AddressBookFragment && ((AddressBookFragment) list).missedCallsOnly) {
                    missed = (AddressBookFragment) list;
                }
            }
        }
        // The row view is built straight from the adapter to read the name shown at position 0.
        View row = missed.getListView().getAdapter().getView(0, null, missed.getListView());
        assertEquals("Sam 01 Sam Lee 01", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // Tapped, the row opens Sam's detail with his call.
        missed.onListItemClick(missed.getListView(), row, 0, 0);
        // settle returns the activity now on top, here the detail activity opened by the tap.
        AddressBookDetailFragment detail = (AddressBookDetailFragment) ((AddressBookDetailActivity) host.settle())
                .getSupportFragmentManager().findFragmentById(R.id.home_detail_container);
        assertEquals("U3001@corp.example", detail.contact.accountId);
        // Page 1 of the detail pager is the contact's call history, expected to hold the one
        // missed call.
        assertEquals(1, ((app.addressbook.ui.CallHistoryFragment) detail.pagerAdapter.fragments[1]).adapter.getCount());
        // Finishing the detail returns to the history list before the delete.
        detail.getActivity().finish();
        host.settle();

        // Deleting the missed call's record.
        missed.getListView().setItemChecked(0, true);
        missed.selectionListener.onActionItemClicked(missed.selectionListener.actionMode, new RoboMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // After the delete no record with receivetype 2 remains, while one record with
        // directiontype 2 does.
        assertEquals(0, records(main, "receivetype = '2'"));
        assertEquals(1, records(main, "directiontype = '2'"));
        // The list follows the delete by itself.
        assertEquals(0, missed.getListAdapter().getCount());
    }
}

/*
 * Robolectric tests of CallHelper. One checks how formatDialNumber builds the dialed number from a
 * dial type and a typed number against two stored company sites. The other checks that a callee on
 * the company black list, served by StandInServer at sign-in, is refused with a toast and no call
 * is placed. Both use CallSteps to set up the VoIP account, and ContactTable to reach the stored
 * sites and black list rows.
 */
package app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallSteps;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.util.ArrayList;

import app.contacts.ContactTable;
import app.model.CompanySide;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {

    /**
     * Builds one site row of company C001 with four-digit extensions, outline prefix 9 and global
     * prefix 002; only the side code and the MVPN code vary.
     */
    static CompanySide side(String sideCode, String mvpnCode) {
        CompanySide side = new CompanySide();
        side.companyId = "C001";
        side.sideCode = sideCode;
        side.mvpnCode = mvpnCode;
        side.extensionLength = 4;
        side.replaceData = "";
        side.outLinePrefixCode = "9";
        side.globalLinePrefixCode = "002";
        return side;
    }

    @Test
    public void aPhoneRulesPrefixIsDialedBehindThePbxCodeAndOwnSiteNumbersGetTheSiteCode() {
        Context app = RuntimeEnvironment.getApplication();
        CallSteps.storeVoipAccount(app);
        ArrayList<CompanySide> sides = new ArrayList<>();
        sides.add(side("TPE", "6"));
        sides.add(side("KHH", "7"));
        // Table 2 holds the sites the formatting reads: TPE with MVPN code 6 and KHH with MVPN
        // code 7.
        new ContactTable(app, 2).insertList(sides);

        // Another site's rule prefix: only the PBX code goes in front.
        assertEquals("PBX01KHH2001", CallHelper.formatDialNumber(app, "2", "KHH2001"));
        // For type 3, the MVPN digit 7 between KHH and the four-digit extension matches KHH's
        // mvpnCode, so only PBX01 is added.
        assertEquals("PBX01KHH72001", CallHelper.formatDialNumber(app, "3", "KHH72001"));
        // An extension of the own site gets the site code as well; a QCall number the FreeCall PBX code.
        assertEquals("PBX01TPE1002", CallHelper.formatDialNumber(app, "2", "1002"));
        assertEquals("FC01TPE1002", CallHelper.formatDialNumber(app, "1", "1002"));
        // Numbers the rules don't fit are dialed as typed.
        assertEquals("KHH82001", CallHelper.formatDialNumber(app, "3", "KHH82001"));
        assertEquals("KHH20011", CallHelper.formatDialNumber(app, "2", "KHH20011"));
    }

    @Test
    public void theCompanysBlackListIsFetchedAtStartAndACallToSomeoneOnItIsRefused() throws Exception {
        Host host = new Host();
        StandInServer server = StandInServer.start();
        JSONObject row = new JSONObject().put("CompanyId", "C001").put("CymeRixId", "U3006@corp.example").put("ExtensionNumber", "3006");
        server.table("black_lists").put(row);
        try {
            MainActivity main = CallSteps.signedInWithVoip(host, false);

            // Stored in the database the call check reads.
            assertEquals(1, new ContactTable(main, 10).count());
            // Calls the listed user with dial type 1; the expected outcome is a toast made of two
            // joined strings and no current call in the core.
            CallHelper.launchCallActivity(main, "U3006@corp.example", "U3006@corp.example", "C001", "U3006@corp.example", "Sam 06", "Sam Lee 06", "1", null, false, null);
            host.settle();
            assertEquals(main.getString(R.string.error_call_number) + main.getString(R.string.message_call_fail),
                    ShadowToast.getTextOfLatestToast());
            assertNull(LinphoneManager.getCore().getCurrentCall());
        } finally {
            server.table("black_lists").remove(server.table("black_lists").length() - 1);
            CallHelper.accounts = null;
        }
    }
}

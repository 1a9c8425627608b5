/*
 * Checks which profile screen the app opens for a contact. A friend in the personal contacts tab
 * opens CymeRixInfo2Activity, whose first tab's first row starts a mail chooser.
 * FriendAuthorityLauncher.checkAuthority for someone who is not a friend, or for an unknown id,
 * opens the CymeRixInfoActivity card, whose relation button text states the relation. Friendships
 * a test makes are dropped afterwards through FriendQRCodeTest.dropFriends, so later tests start
 * without them.
 */
package com.syriza.cmp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.addressbook.ContactTabHostFragment;
import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cymerix.FriendAuthorityLauncher;
import app.friend.qrcode.FriendQRCodeTest;
import app.model.AddressBookContact;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @After
    public void dropFriendships() {
        FriendQRCodeTest.dropFriends();
    }

    /** J27: a friend in the personal contacts opens the full profile, whose mail row writes to them. */
    @Test
    public void friendOpensTheFullProfile() throws Exception {
        Host host = new Host();
        // The my_contacts row with DataType "F" is added before signing in, so the personal tab's
        // first load already lists this contact as a friend.
        StandInServer.running.table("my_contacts").put(new JSONObject().put("Owner", "U1001@corp.example").put("CompanyId", "C001")
                .put("PhonebookId", "E1002").put("DataType", "F").put("PartnerGroupId", ""));
        MainActivity main = Host.signedIn(host, false);
        ContactTabHostFragment contacts = com.syriza.cmp.addressbook.AddressBookTest.tab(main);
        // Page 1 of the contact tabs is the personal list; false switches without the scroll
        // animation.
        contacts.viewPager.setCurrentItem(1, false);
        host.settle();
        AddressBookPersonalFragment personal = (AddressBookPersonalFragment) contacts.pagerAdapter.fragments[1];
        ListView list = personal.getListView();
        // The row is found by campId and not by position, because the order depends on the other
        // seeded contacts; every matching row is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if ("U1002@corp.example".equals(((AddressBookContact) list.getItemAtPosition(i)).campId)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Activity top = host.settle();
        assertTrue(top instanceof CymeRixInfo2Activity);
        CymeRixInfo2Activity profile = (CymeRixInfo2Activity) top;
        assertEquals("Bob Lin", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals(2, profile.tabHost.getTabWidget().getTabCount());

        RecyclerView rows = (RecyclerView) profile.pagerAdapter.fragments[0].getView();
        // The first row of the first tab is the mail row; its click starts a chooser whose
        // EXTRA_INTENT holds the mail intent with the recipient.
        rows.getChildAt(0).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Anyone but a friend or oneself gets the profile card that tells the relation. */
    @Test
    public void othersGetTheProfileCard() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        // For a directory account that is not a friend, the card shows that account's name and its
        // relation button offers to add a friend.
        new FriendAuthorityLauncher(main).checkAuthority("U1001@corp.example", "P2001@partner.example", -1);
        CymeRixInfoActivity card = (CymeRixInfoActivity) host.settle();
        assertEquals("Pat Wong", ((TextView) card.findViewById(R.id.cymerix_name)).getText().toString());
        assertEquals(card.getString(R.string.add_as_friend), ((Button) card.findViewById(R.id.cymerix_relation)).getText().toString());

        // An id the server doesn't know still opens the card, with the no_info text on the
        // relation button.
        new FriendAuthorityLauncher(main).checkAuthority("U1001@corp.example", "NOBODY", -1);
        card = (CymeRixInfoActivity) host.settle();
        assertEquals(card.getString(R.string.no_info), ((Button) card.findViewById(R.id.cymerix_relation)).getText().toString());
    }
}

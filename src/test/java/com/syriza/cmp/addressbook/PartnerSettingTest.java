/*
 * Robolectric tests of the partner directory page, found at pager index 2 of the address book tab,
 * and of the screens it opens. openVendors goes from that page's menu to the partner-group setting
 * tab host, checks that its single group ends paging, and opens that group's setting screen. The
 * tests then act on that screen and read the StandInServer tables the app writes. host.settle()
 * starts and closes activities between steps, and to reopen the setting screen a test first
 * finishes it and then the tab host.
 */
package com.syriza.cmp.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.addressbook.ui.PartnerSearchFragment;
import app.model.UserProfile2;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PartnerSettingTest {

    static AddressBookEditPartnerSettingActivity openVendors(Host host, MainActivity main) {
        SearchFragment partners = (SearchFragment) AddressBookTest.tab(main).pagerAdapter.fragments[2];
        partners.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_partner));
        AddressBookPartnerSettingTabHostActivity settings = (AddressBookPartnerSettingTabHostActivity) host.settle();
        // The tab host's group list is the fragment held in home_detail_container.
        PartnerSearchFragment groups = (PartnerSearchFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.home_detail_container);
        ListView list = groups.getListView();
        // One group is a short page: paging ends and the loading footer goes.
        assertEquals(1, groups.adapter.getCount());
        // With one group the first page is short, so reachedEnd is set and no footer view is left
        // on the list.
        assertTrue(groups.reachedEnd);
        assertEquals(0, list.getFooterViewsCount());
        // Clicking the only row opens the group's setting activity, which settle returns.
        list.performItemClick(null, 0, 0);
        return (AddressBookEditPartnerSettingActivity) host.settle();
    }

    /**
     * J13: from the partner directory's menu, open a partner company group the user belongs to
     * and hide an item of the user's own from it; the server keeps the choice and the screen
     * shows it the next time it opens.
     */
    @Test
    public void hidesAnItemFromAPartnerCompanyGroup() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookEditPartnerSettingActivity setting = openVendors(host, main);
        assertEquals("Vendors", setting.titleText.getText().toString());
        // Before any choice, the options text shows the none string from resources.
        assertEquals(setting.getString(R.string.addressbook_partner_setting_none), setting.optionsText.getText().toString());

        setting.optionsText.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Item 1 is clicked with its adapter view, and the positive button applies the choice.
        // Idling the main looper is enough here because no activity starts.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Email", setting.optionsText.getText().toString());
        setting.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_contact_ok));
        host.settle();

        // The saved setup is found by the user's employee id. In HideList, entry 1 is now Y and
        // entry 0 stays N, matching the index of the dialog item clicked.
        JSONObject saved = StandInServer.running.find("company_group_setups", "EmployeeId", "E1001");
        assertEquals("Y", saved.optJSONArray("HideList").optJSONObject(1).optString("HideValue"));
        assertEquals("N", saved.optJSONArray("HideList").optJSONObject(0).optString("HideValue"));

        // Finishing the setting screen and then the tab host brings the partner page back, so
        // openVendors can run again from its menu.
        setting.finish();
        host.settle();
        host.top().finish();
        host.settle();
        assertEquals("Email", openVendors(host, main).optionsText.getText().toString());
    }

    /**
     * The group's admins and members open from its setting screen, each a list of the people the
     * server keeps for it; a short page ends the paging.
     */
    @Test
    public void listsAPartnerGroupsAdminsAndMembers() throws Exception {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookEditPartnerSettingActivity setting = openVendors(host, main);

        setting.primaryText.performClick();
        AddressBookPartnerEmployeeActivity admins = (AddressBookPartnerEmployeeActivity) host.settle();
        assertEquals(1, admins.adapter.getCount());
        assertEquals("Alice", ((app.model.FileRecord) admins.adapter.getItem(0)).fileName);
        // The admin list has one row, a short page, so loadEnabled is off and no further page is
        // requested.
        assertFalse(admins.loadEnabled);
        admins.finish();
        host.settle();

        setting.secondaryText.performClick();
        AddressBookPartnerEmployeeActivity members = (AddressBookPartnerEmployeeActivity) host.settle();
        assertEquals(2, members.adapter.getCount());
        // The member list has two rows, and the check reads the second row's fileName.
        assertEquals("Bob", ((app.model.FileRecord) members.adapter.getItem(1)).fileName);

        // A group that does not let its members see each other keeps the member list shut.
        members.finish();
        setting.finish();
        host.settle();
        host.top().finish();
        host.settle();
        // The group row PG1 is changed directly on the running server, and openVendors runs again
        // so the screen reads the new flag.
        JSONObject vendors = StandInServer.running.find("company_groups", "CompanyGroupId", "PG1");
        vendors.put("AllowViewMember", "N");
        try {
            setting = openVendors(host, main);
            setting.secondaryText.performClick();
            // With AllowViewMember set to N the click starts no activity, so settle returns the
            // same setting screen.
            assertSame(setting, host.settle());
        } finally {
            // finally puts Y back even when an assertion above fails.
            vendors.put("AllowViewMember", "Y");
        }
    }

    /**
     * J13: a partner company of the partner directory opens its people, and a search among them
     * keeps to that company.
     */
    @Test
    public void opensAPartnerCompanysPeople() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        SearchFragment partners = (SearchFragment) AddressBookTest.tab(main).pagerAdapter.fragments[2];
        // settle lets the page load its results before the rows are searched.
        host.settle();
        int company = -1;
        for (int i = 0; i < partners.resultAdapter.contacts.size(); i++) {
            UserProfile2 row = partners.resultAdapter.contacts.get(i);
            // The loop keeps the last row whose dataType is C and whose name matches; company
            // stays -1 if no row matches.
            company = "C".equals(row.dataType) && "Partner Ltd.".equals(row.chineseName) ? i : company;
        }
        partners.getListView().performItemClick(null, company, 0);
        AddressGroupMemberActivity people = (AddressGroupMemberActivity) host.settle();
        assertEquals(1, people.adapter.getCount());
        assertEquals("Pat Wong", ((UserProfile2) people.adapter.getItem(0)).englishName);
        // The single person fills less than a page, so reachedEnd is already set.
        assertTrue(people.reachedEnd);

        // Sue is in the same partner group, at another company.
        people.searchEditText.setText("sue");
        people.searchBar.findViewById(R.id.search_btn).performClick();
        host.settle();
        // The search finds nobody, so it stays within the opened company.
        assertEquals(0, people.adapter.getCount());
    }
}

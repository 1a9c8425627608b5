package com.syriza.cmp.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import app.contacts.ContactTable;
import app.model.AddressBookContact;
import app.model.UserProfile2;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /** Opens the main screen's address-book tab and returns its page. */
    public static ContactTabHostFragment tab(MainActivity main) {
        // tabKeys, tabViews and pages share their indexes, so the key's position finds both the
        // tab's view and its page.
        int index = main.tabKeys.indexOf("contacts");
        main.tabViews.get(index).performClick();
        // A frame lays the tab out, which lets its own pager create its pages.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return (ContactTabHostFragment) main.pages.get(index);
    }

    /** The company page of the main screen's address-book tab. */
    static AddressBookSearchFragment companyPage(MainActivity main) {
        // Page 0 of the tab's pager is the company directory. Page 1 is the personal list and page
        // 2 the partner search.
        return (AddressBookSearchFragment) tab(main).pagerAdapter.fragments[0];
    }

    static void search(Host host, AddressBookSearchFragment page, String text) {
        page.searchEdit.setText(text);
        // The search runs when the button is clicked, not when the text changes.
        page.getView().findViewById(R.id.search_btn).performClick();
        host.settle();
    }

    static int requests(String path) {
        int n = 0;
        // The loop walks a copy, so the server's list is never iterated while it grows.
        for (StandInServer.Request r : new ArrayList<>(StandInServer.running.received)) {
            n += path.equals(r.path) ? 1 : 0;
        }
        return n;
    }

    static JSONObject row(String table, String field, String value) {
        // Returns the first row whose field equals the value, or null when none does, as the
        // favourite test relies on.
        return StandInServer.running.find(table, field, value);
    }

    /** J8: search the directory for a department and open it: its members come from the server. */
    @Test
    public void searchesTheDirectoryAndBrowsesADepartment() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookSearchFragment page = companyPage(main);
        search(host, page, "sales dept");
        assertEquals(1, page.contactAdapter.getCount());
        UserProfile2 sales = (UserProfile2) page.contactAdapter.getItem(0);
        // DataType "C" marks a department entry, not a person.
        assertEquals("C", sales.dataType);
        // The online result refreshes the saved directory's people only: each saved department keeps its own row.
        assertEquals(1, new ContactTable(main, 4).searchEmployees("sales dept").size());
        // Both saved departments are still found, so the online result did not replace them.
        assertEquals(1, new ContactTable(main, 4).searchEmployees("support dept").size());

        ListView list = page.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity top = host.settle();
        assertTrue(top instanceof AddressGroupMemberActivity);
        // The department's 12 members come from the server when it is opened.
        assertEquals(12, ((AddressGroupMemberActivity) top).adapter.getCount());
    }

    /** Search pages by ten: a full page keeps the loading footer, the short one after it ends paging. */
    @Test
    public void pagingStopsOnAShortPage() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookSearchFragment page = companyPage(main);
        search(host, page, "sam lee");
        // A full first page of 10 keeps noMoreData false and the loading footer in place.
        assertEquals(10, page.contactAdapter.getCount());
        assertFalse(page.noMoreData);
        assertEquals(1, page.listView.getFooterViewsCount());

        // The next block, rows 11 to 20, as PagingScrollListener asks for it at the end of the list.
        page.searchContacts(page.contactAdapter.getCount() + 1, page.contactAdapter.getCount() + 10, "sam lee");
        host.settle();
        // Only one row comes back. That short page sets noMoreData and removes the footer.
        assertEquals(11, page.contactAdapter.getCount());
        assertTrue(page.noMoreData);
        assertEquals(0, page.listView.getFooterViewsCount());
    }

    /**
     * Offline, a search reads the directory the main screen saved for offline use at its start,
     * after its notice, and asks the server nothing.
     */
    @Test
    public void offlineSearchReadsTheSavedDirectory() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        // With no active network info, the app's connectivity checks report that the device is
        // offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        AddressBookSearchFragment page = companyPage(main);
        // The count is taken before searching, so the last assertion shows the offline searches
        // sent no request.
        int asked = requests("/addressbook/Directory/QueryCompanyEmployeeData");
        search(host, page, "bob");
        assertEquals(1, page.contactAdapter.getCount());
        assertEquals("Bob Lin", ((UserProfile2) page.contactAdapter.getItem(0)).englishName);
        search(host, page, "sam 0");
        // Nine saved entries match, and no loading footer is added while offline.
        assertEquals(9, page.contactAdapter.getCount());
        assertEquals(0, page.listView.getFooterViewsCount());
        search(host, page, "carol");
        assertEquals(0, page.contactAdapter.getCount());
        assertEquals(asked, requests("/addressbook/Directory/QueryCompanyEmployeeData"));
    }

    static ArrayList<String> heads(AddressBookDetailFragment detail) {
        ArrayList<String> heads = new ArrayList<>();
        for (HashMap<String, Object> item : detail.actionList) {
            // Each action row is a map whose "actionHead" holds the label that is compared below.
            heads.add((String) item.get("actionHead"));
        }
        return heads;
    }

    static AddressBookDetailFragment openResult(Host host, MainActivity main, String text) {
        AddressBookSearchFragment page = companyPage(main);
        search(host, page, text);
        page.getListView().performItemClick(page.getListView().getChildAt(0), 0, 0);
        AddressBookDetailActivity activity = (AddressBookDetailActivity) host.settle();
        // The detail fragment sits in home_detail_container of the activity that opened.
        return (AddressBookDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_detail_container);
    }

    /**
     * J9 and the rule under it: a contact's detail lists an action for each way the profile
     * offers (extension, mail, chat), and none for what it lacks.
     */
    @Test
    public void contactDetailListsTheActionsOfItsProfile() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookDetailFragment bob = openResult(host, main, "bob lin");
        ArrayList<String> heads = heads(bob);
        assertTrue(heads.contains(bob.getString(R.string.call_extnumber)));
        assertTrue(heads.contains(bob.getString(R.string.send_mail)));
        assertTrue(heads.contains(bob.getString(R.string.send_message)));
        // The profile has no MVPN or phone number, so neither action appears.
        assertFalse(heads.contains(bob.getString(R.string.call_MVPN)));
        assertFalse(heads.contains(bob.getString(R.string.call_phone)));

        // Finishing the detail first makes the next openResult's settle return the new detail
        // activity.
        host.top().finish();
        host.settle();
        AddressBookDetailFragment sam = openResult(host, main, "sam lee 07");
        // This profile has an extension but no mail, so only the extension action appears.
        assertFalse(heads(sam).contains(sam.getString(R.string.send_mail)));
        assertTrue(heads(sam).contains(sam.getString(R.string.call_extnumber)));
    }

    /**
     * J10: add a colleague to the personal contacts from the company directory, then delete it
     * from the personal list.
     */
    @Test
    public void addsAndDeletesAPersonalContact() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookPersonalFragment personal = (AddressBookPersonalFragment) tab(main).pagerAdapter.fragments[1];
        personal.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        // Item 0 of the add-contact chooser opens the picker. Item 1 opens the QR screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddressBookPickTabHostActivity pick = (AddressBookPickTabHostActivity) host.settle();

        app.addressbook.ui.AddressBookSearchFragment company =
                (app.addressbook.ui.AddressBookSearchFragment) pick.pickTabFragments.fragments[0];
        company.searchEdit.setText("bob lin");
        company.getView().findViewById(R.id.search_btn).performClick();
        host.settle();
        // Picks the first result without a row view. The picker then closes back to the main
        // screen.
        company.getListView().performItemClick(null, 0, 0);
        assertTrue(host.settle() instanceof MainActivity);
        // Ownership is a my_contacts row pairing the owner's id with the phonebook id.
        assertTrue(contactOwned("U1001@corp.example", "E1002"));

        // Back on the main screen after the picker covered it, the personal page shows the list.
        host.stack.get(host.stack.size() - 1).stop().restart().start().resume();
        host.settle();
        int bob = indexOf(personal, "Bob");
        assertTrue(bob >= 0);

        ListView list = personal.getListView();
        // Checking the row selects it for the delete action below.
        list.setItemChecked(bob, true);
        host.settle();
        // The picked row shows its box ticked (the row is a CheckableLinearLayout).
        View row = list.getChildAt(bob - list.getFirstVisiblePosition());
        assertTrue(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
        // The delete item is sent straight to the choice callback with its current action mode.
        // The confirmation dialog then appears.
        personal.choiceCallback.onActionItemClicked(personal.choiceCallback.actionMode, new RoboMenuItem(R.id.action_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(contactOwned("U1001@corp.example", "E1002"));
        // -1 means no row with that name is left in the list.
        assertEquals(-1, indexOf(personal, "Bob"));
    }

    static int indexOf(AddressBookPersonalFragment personal, String nameCh) {
        for (int i = 0; i < personal.adapter.getCount(); i++) {
            // The name must match exactly, and the first match wins.
            if (nameCh.equals(((AddressBookContact) personal.adapter.getItem(i)).nameCh)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A personal phonebook entry is edited with an extra attribute: the attribute is saved with it
     * on the server and shown on its detail when the editor returns.
     */
    @Test
    public void editsAPersonalContactWithAnExtraAttribute() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookPersonalFragment personal = (AddressBookPersonalFragment) tab(main).pagerAdapter.fragments[1];
        // The reload fills the list from the server's phonebook before a name is looked up.
        personal.reloadContacts();
        host.settle();
        personal.getListView().performItemClick(null, indexOf(personal, "Carol"), 0);
        AddressBookDetailActivity detailActivity = (AddressBookDetailActivity) host.settle();
        app.addressbook.ui.ContactDetailFragment detail = (app.addressbook.ui.ContactDetailFragment)
                detailActivity.getSupportFragmentManager().findFragmentById(R.id.home_detail_container);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_contact));
        AddressBookEditContactActivity edit = (AddressBookEditContactActivity) host.settle();
        edit.findViewById(R.id.addressbook_contact_add_others).performClick();
        // The new attribute row is the child just before the container's last child.
        android.view.ViewGroup row = (android.view.ViewGroup) edit.othersContainer.getChildAt(edit.othersContainer.getChildCount() - 2);
        ((android.widget.Spinner) row.findViewById(R.id.addressbook_contact_select)).setSelection(0);
        ((android.widget.EditText) row.findViewById(R.id.addressbook_contact_input)).setText("carol.line");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_contact_ok));
        // Saving closes the editor and returns to the detail.
        assertTrue(host.settle() instanceof AddressBookDetailActivity);

        JSONArray saved = row("phonebooks", "PhonebookId", "PB100").optJSONArray("OtherAttribute");
        assertEquals("A1", saved.optJSONObject(0).optString("AttCode"));
        assertEquals("Text", saved.optJSONObject(0).optString("AttType"));
        assertEquals("LINE", saved.optJSONObject(0).optString("AttName"));
        assertEquals("carol.line", saved.optJSONObject(0).optJSONArray("AttContent").optString(0));
        // The detail's contact is updated with the saved attribute when the editor returns.
        assertEquals("carol.line", detail.contact.otherAttributes.get(0).tags.get(0));
        assertEquals("Text", detail.contact.otherAttributes.get(0).groupType);
    }

    static boolean contactOwned(String owner, String id) {
        JSONArray mine = StandInServer.running.table("my_contacts");
        for (int i = 0; i < mine.length(); i++) {
            JSONObject c = mine.optJSONObject(i);
            // A row counts only when both the owner and the phonebook id match.
            if (owner.equals(c.optString("Owner")) && id.equals(c.optString("PhonebookId"))) {
                return true;
            }
        }
        return false;
    }

    /** J11: a partner company is made a favourite from the partner directory and removed again. */
    @Test
    public void addsAndRemovesAFavoritePartnerCompany() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        SearchFragment partners = (SearchFragment) tab(main).pagerAdapter.fragments[2];
        partners.searchEdit.setText("supply");
        partners.getView().findViewById(R.id.search_btn).performClick();
        host.settle();
        int company = -1;
        for (int i = 0; i < partners.resultAdapter.contacts.size(); i++) {
            // There is no break, so the last company row in the results wins.
            if ("C".equals(partners.resultAdapter.contacts.get(i).dataType)) {
                company = i;
            }
        }
        UserProfile2 supply = partners.resultAdapter.contacts.get(company);
        // avatarUrl holds the favourite flag on this entry: "0" before, "1" once added, "" once
        // removed.
        assertEquals("0", supply.avatarUrl);

        // getView with no convertView builds a fresh row, whose favourite icon toggles the state.
        partners.resultAdapter.getView(company, null, partners.getListView()).findViewById(R.id.imageFavorite).performClick();
        host.settle();
        assertEquals("1", supply.avatarUrl);
        // The server's favourite row links the user to the partner company id.
        assertEquals("P002", row("partner_favorites", "UserCampId", "U1001@corp.example").optString("PartnerCompanyId"));

        partners.resultAdapter.getView(company, null, partners.getListView()).findViewById(R.id.imageFavorite).performClick();
        host.settle();
        assertEquals("", supply.avatarUrl);
        // The second click removes the server's row.
        assertNull(row("partner_favorites", "UserCampId", "U1001@corp.example"));
    }
}

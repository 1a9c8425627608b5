/*
 * Robolectric tests that drive the address book's group screens through a Host. Each test signs
 * in, reaches a screen by calling its menu handlers and clicking its views directly, and calls
 * host.settle() after each step so that started activities come up and finished ones close before
 * the next step. Results are checked both on the screens' adapters and in the StandInServer tables
 * the app writes to. The helper picked gives a new-group editor the same result intent the member
 * picker would return, so members and sharers can be chosen without opening that picker.
 */
package com.syriza.cmp.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.addressbook.ui.ContactDetailFragment;
import app.model.Registration;
import app.model.UserInfo;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /** The answer of the member picker (AddressGroupMemberActivity) for one list of a new group. */
    static void picked(AddressBookEditContactGroupActivity edit, AddressGroupMemberActivity.GroupMemberType type, UserInfo... people) {
        // The result is built by hand and passed straight to onActivityResult with request code 1
        // and RESULT_OK. Member picks and sharer picks both use code 1, so only the
        // GroupMemberType extra tells the two lists apart.
        Intent data = new Intent();
        data.putExtra("GroupMemberType", type);
        ArrayList<UserInfo> list = new ArrayList<>();
        for (UserInfo p : people) {
            list.add(p);
        }
        data.putParcelableArrayListExtra("AddMemberList", list);
        // The count is sent as a string of the list size. One person gives "1", which the first
        // test then reads back from groupMemberCountView.
        data.putExtra("MemberCount", String.valueOf(list.size()));
        edit.onActivityResult(1, Activity.RESULT_OK, data);
    }

    /**
     * Only the employee id and the campId differ between calls; every other field is empty, null
     * or the same fixed value.
     */
    static UserInfo employee(String employeeId, String campId) {
        return new UserInfo(employeeId, "", "", "", campId, null, "E", "C001");
    }

    /** The group list, opened from the personal contacts page's menu. */
    static AddressBookContactGroupActivity groupList(Host host, MainActivity main) {
        // Index 1 of the address book tab's pager is cast to the personal contacts page. The group
        // list is opened from that page's menu handler, and settle returns the activity it
        // started.
        AddressBookPersonalFragment personal = (AddressBookPersonalFragment) AddressBookTest.tab(main).pagerAdapter.fragments[1];
        personal.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact_groups));
        return (AddressBookContactGroupActivity) host.settle();
    }

    /**
     * J12 and the rules under it: a new group with members and a sharer is kept on the screen
     * only until save (the server holds nothing before), the member picks and the sharers stay
     * apart, and the saved group heads the list and is found by its name.
     */
    @Test
    public void createsAPersonalGroupWithMembersAndASharer() throws Exception {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookContactGroupActivity groups = groupList(host, main);
        // stored is the running server's personal_groups array, so its length can be read again
        // after the editor acts, with no new lookup.
        JSONArray stored = StandInServer.running.table("personal_groups");
        int before = stored.length();
        // The list starts with exactly the groups the server already holds; later checks count
        // from this baseline.
        assertEquals(before, groups.adapter.getCount());

        groups.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        AddressBookEditContactGroupActivity edit = (AddressBookEditContactGroupActivity) host.settle();
        edit.chineseNameField.setText("Lunch");
        picked(edit, AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember, employee("E1002", "U1002@corp.example"));
        picked(edit, AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember, employee("E3001", "U3001@corp.example"));
        // Both picks only filled the editor: the server array stays at its starting length until
        // the save below.
        assertEquals(before, stored.length());
        // Only the member pick is counted here; the sharer pick adds nothing to this view.
        assertEquals("1", edit.groupMemberCountView.getText().toString());

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_contact_ok));
        // Save closes the editor, so settling brings the group list back on top.
        assertTrue(host.settle() instanceof AddressBookContactGroupActivity);
        // The new group is appended at index before, one past the groups that were already there.
        JSONObject saved = stored.getJSONObject(before);
        JSONArray members = saved.getJSONArray("Member");
        JSONArray sharers = saved.getJSONArray("AuthMember");
        assertEquals(1, members.length());
        // Members are keyed by MemberId and sharers by EmployeeId, and each list holds only the
        // pick of its own type.
        assertEquals("E1002", members.getJSONObject(0).optString("MemberId"));
        assertEquals(1, sharers.length());
        assertEquals("E3001", sharers.getJSONObject(0).optString("EmployeeId"));

        // On screen the new group comes first, not last as on the server, and it is flagged.
        Registration lunch = (Registration) groups.adapter.getItem(0);
        assertEquals("Lunch", lunch.name);
        assertTrue(lunch.isFlagged());

        // A fresh load finds it by name; another word finds nothing.
        groups.loadGroups();
        host.settle();
        // A partial, lowercase query still finds the capitalised name.
        groups.searchText.setText("lun");
        groups.findViewById(R.id.addressbook_contact_search_btn).performClick();
        assertEquals(1, groups.adapter.getCount());
        groups.searchText.setText("dinner");
        groups.findViewById(R.id.addressbook_contact_search_btn).performClick();
        assertEquals(0, groups.adapter.getCount());
    }

    /**
     * A personal contact is put in a group from its editor: a group made on the assign screen is
     * picked at once, goes to the server with the contact and shows on the contact's detail.
     */
    @Test
    public void assignsAContactToANewGroup() throws Exception {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        // The personal page is reloaded and settled first so that its list holds the contacts
        // before indexOf looks one up by name.
        AddressBookPersonalFragment personal = (AddressBookPersonalFragment) AddressBookTest.tab(main).pagerAdapter.fragments[1];
        personal.reloadContacts();
        host.settle();
        // Clicking a contact row opens the detail activity. Its fragment in home_detail_container
        // is kept as detail and checked again after the save.
        personal.getListView().performItemClick(null, AddressBookTest.indexOf(personal, "Carol"), 0);
        AddressBookDetailActivity detailActivity = (AddressBookDetailActivity) host.settle();
        ContactDetailFragment detail = (ContactDetailFragment)
                detailActivity.getSupportFragmentManager().findFragmentById(R.id.home_detail_container);
        // The detail fragment's edit item opens the contact editor on top of the detail activity.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_contact));
        AddressBookEditContactActivity edit = (AddressBookEditContactActivity) host.settle();

        edit.groupInput.performClick();
        AddressBookContactAssignGroupActivity assign = (AddressBookContactAssignGroupActivity) host.settle();
        // shown is the group count before the dialog, so the new group can be counted as one more.
        int shown = assign.groupAdapter.getCount();
        assign.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        // The add item opens a dialog, not an activity, so the dialog is taken from ShadowDialog
        // and no settle is needed until submit.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addressbook_contact_creategroup_chname)).setText("Design");
        dialog.findViewById(R.id.addressbook_contact_creategroup_submit).performClick();
        host.settle();
        assertEquals(shown + 1, assign.groupAdapter.getCount());
        // The group just made sits at position 0 and is marked fromShortForm.
        Registration design = (Registration) assign.groupAdapter.getItem(0);
        assertEquals("Design", design.name);
        assertTrue(design.fromShortForm);

        // Going up from the assign screen hands the picked group back to the editor, which shows
        // its name in groupInput.
        assign.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.settle();
        assertEquals("Design", edit.groupInput.getText().toString());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_contact_ok));
        assertTrue(host.settle() instanceof AddressBookDetailActivity);
        // PB100 is the phonebook row of the contact that was opened. Its first BelongGroupId must
        // be the id the new group was given.
        JSONObject carol = StandInServer.running.find("phonebooks", "PhonebookId", "PB100");
        assertEquals(design.id, carol.getJSONArray("BelongGroupId").getString(0));
        // The same detail fragment, not a new one, now shows the group, so it refreshed itself
        // after the editor closed.
        assertEquals("Design", ((TextView) detail.getView().findViewById(R.id.addressbook_contact_detail_group)).getText().toString());
    }

    /**
     * An existing group opened from the group list shows the members and sharers the server
     * keeps; a member added from its edit screen joins them there, and one taken out with a long
     * press leaves them.
     */
    @Test
    public void editsTheMembersOfAnExistingGroup() throws Exception {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        AddressBookContactGroupActivity groups = groupList(host, main);
        groups.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        AddressBookEditContactGroupActivity create = (AddressBookEditContactGroupActivity) host.settle();
        create.chineseNameField.setText("Picnic");
        // The member is a personal contact given by its phonebook id PB100 and made with "P" where
        // employee uses "E"; the sharer is an employee.
        picked(create, AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember, new UserInfo("PB100", "", "", "", "", null, "P", "C001"));
        picked(create, AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember, employee("E3001", "U3001@corp.example"));
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_contact_ok));
        host.settle();

        // Position 0 is the group just saved, because new groups head the list.
        groups.getListView().performItemClick(null, 0, 0);
        AddressBookDetailActivity detailActivity = (AddressBookDetailActivity) host.settle();
        GroupDetailFragment detail = (GroupDetailFragment) detailActivity.getSupportFragmentManager().findFragmentById(R.id.home_detail_container);
        // The member view opens the member list. The group was saved with only the contact's id,
        // yet the row shows that contact's surname.
        detail.getView().findViewById(R.id.addressbook_groupdetail_member).performClick();
        AddressGroupMemberActivity members = (AddressGroupMemberActivity) host.settle();
        assertEquals(1, members.adapter.getCount());
        assertEquals("Carol", ((UserInfo) members.adapter.getItem(0)).surname);
        // finish plus settle closes the list and returns to the group detail before the sharer
        // view is opened.
        members.finish();
        host.settle();
        detail.getView().findViewById(R.id.addressbook_groupdetail_share_member).performClick();
        AddressGroupMemberActivity sharers = (AddressGroupMemberActivity) host.settle();
        assertEquals(1, sharers.adapter.getCount());
        assertEquals("Sam 01", ((UserInfo) sharers.adapter.getItem(0)).surname);
        sharers.finish();
        host.settle();

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_contact));
        AddressBookEditContactGroupActivity edit = (AddressBookEditContactGroupActivity) host.settle();
        // startMemberPicker is given the edit screen itself and opens the list of that group's
        // members.
        AddressBookEditContactGroupActivity.startMemberPicker(edit, AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember);
        AddressGroupMemberActivity list = (AddressGroupMemberActivity) host.settle();
        assertEquals(1, list.adapter.getCount());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        AddressBookEditGroupMemberActivity picker = (AddressBookEditGroupMemberActivity) host.settle();
        // Bob as the picker takes a found person: a new, marked row at the top.
        UserInfo bob = employee("E1002", "U1002@corp.example");
        bob.setVerified(true);
        ((ArrayList) picker.memberAdapter.items).add(0, bob);
        // btn_startchat commits the picker's rows. After settling, the server's member array and
        // the open member list both hold two entries.
        picker.findViewById(R.id.btn_startchat).performClick();
        host.settle();
        // stored is this group's Member array; the same array object is checked again after the
        // removal below.
        JSONArray stored = StandInServer.running.find("personal_groups", "GroupNameCh", "Picnic").getJSONArray("Member");
        assertEquals(2, stored.length());
        assertEquals(2, list.adapter.getCount());

        // The test does not fix the row order, so the contact row's index is found by surname; the
        // other row is the employee.
        int carol = "Carol".equals(((UserInfo) list.adapter.getItem(0)).surname) ? 0 : 1;
        // The long-click listener is called directly. It opens a list dialog, and the dialog's
        // first item removes the row.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, carol, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.settle();
        // One member is left on the server and on screen, and it is the employee, so the contact
        // is the one that was removed.
        assertEquals(1, stored.length());
        assertEquals("E1002", stored.getJSONObject(0).optString("MemberId"));
        assertEquals(1, list.adapter.getCount());
    }
}

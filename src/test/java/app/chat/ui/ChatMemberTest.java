/*
 * Exercises chat membership against the server data in StandInServer.running. It covers listing a
 * room's members, blocking, and starting chats from the chat tab's one-tap picker with a person,
 * the user, or a department. It also covers adding members to a group or to a one-to-one room, and
 * leaving a group. The helpers memberList, page, pick, searchNewChat and open reach screens step
 * by step, each ending with host.settle() so the next screen or server answer is in place.
 * members, names and serverMembers turn member lists into "name;" strings so whole lists compare
 * in one assert.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syriza.cmp.chat.AddChatMemberFragment;
import com.syriza.cmp.chat.AddChatMemberTabHostActivity;
import com.syriza.cmp.chat.ChatMemberListActivity;
import com.syriza.cmp.chat.ChatWindowActivity;
import com.syriza.cmp.chat.OpenChatTabHostActivity;
import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ContactItem;
import app.model.ListItem;
import app.model.Member;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatMemberTest {

    /** The room's member strip (a tap on the title shows it), then its member list (a tap on the strip). */
    static ChatMemberListActivity memberList(Host host, ChatWindowFragment chat) {
        // The title tap must make memberPanel visible first. The panel's own click listener is
        // then called directly, not through a touch.
        chat.titleText.performClick();
        assertEquals(View.VISIBLE, chat.memberPanel.getVisibility());
        chat.memberPanel.clickListener.onClick(chat.memberPanel);
        return (ChatMemberListActivity) host.settle();
    }

    static String members(ChatMemberListActivity list) {
        StringBuilder names = new StringBuilder();
        for (Member m : list.adapter.members) {
            // In this list isSelected marks a blocked member, so a blocked Bob prints as "Bob
            // (blocked);".
            names.append(m.name).append(m.isSelected ? " (blocked)" : "").append(';');
        }
        return names.toString();
    }

    static String names(java.util.List<Member> members) {
        StringBuilder names = new StringBuilder();
        for (Member m : members) {
            names.append(m.name).append(';');
        }
        return names.toString();
    }

    @Test
    public void theMemberListOfAnOpenChatLeavesOutTheUserAndMarksABlockedMember() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        assertEquals(1, chat.memberPanel.adapter.getItemCount());
        ChatMemberListActivity list = memberList(host, chat);
        assertEquals("Bob;", members(list));
        list.finish();
        host.settle();

        // Alice blocks Bob from the room's options (the room closes); the room's member list marks him.
        ChatWindowFragmentTest.option(host, chat, 1);
        // The server records the block on the room's Blocked object, keyed by the id of the user
        // who blocked.
        assertTrue(StandInServer.running.find("chat_rooms", "RoomId", "R1001").getJSONObject("Blocked").has("U1001@corp.example"));
        // Blocking closed the room, so the member list is started directly, with the room id
        // passed as the ChatRoomID extra.
        list = (ChatMemberListActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), ChatMemberListActivity.class)
                .putExtra("ChatRoomID", "R1001"));
        assertEquals("Bob (blocked);", members(list));
    }

    /** The picker's page for this tab (0 company, 1 personal, 2 partner). */
    static AddChatMemberFragment page(Host host, int tab) {
        // Switches the picker's tab host and returns the fragment whose searchMode is tab + 1
        // (company 1, personal 2, partner 3). Every fragment in the manager is cast, so a fragment
        // of any other type would fail the cast.
        AddChatMemberTabHostActivity picker = (AddChatMemberTabHostActivity) host.top();
        picker.tabHost.setCurrentTab(tab);
        host.settle();
        for (androidx.fragment.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (((AddChatMemberFragment) f).searchMode == tab + 1) {
                return (AddChatMemberFragment) f;
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** Searches the page for the text and picks the first person found. */
    static void pick(Host host, AddChatMemberFragment page, String text) {
        // Setting the text fills the filter and the search button sends the query. Selecting row 0
        // and completing then picks the first result. Each step settles so results are loaded
        // before the next step uses them.
        page.filterView.setText(text);
        host.settle();
        page.getView().findViewById(R.id.btn_startSearch).performClick();
        host.settle();
        page.filterView.setListSelection(0);
        page.filterView.performCompletion();
        host.settle();
    }

    /** The chat tab's one-tap picker, its company page searched for the text; the rows found. */
    static ListView searchNewChat(Host host, String text) {
        // Opens the one-tap picker from the chat tab and takes its company page, the fragment with
        // mode 1. If none matches, company stays null and the search below throws.
        ChatRoomFragment tab = ChatSteps.chatTab(host);
        tab.getView().findViewById(R.id.action_newchat).performClick();
        OpenChatTabHostActivity picker = (OpenChatTabHostActivity) host.settle();
        app.chat.ui.AddChatMemberFragment company = null;
        for (androidx.fragment.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (((app.chat.ui.AddChatMemberFragment) f).mode == 1) {
                company = (app.chat.ui.AddChatMemberFragment) f;
            }
        }
        company.searchView.setText(text);
        host.settle();
        company.getView().findViewById(R.id.btn_startSearch).performClick();
        host.settle();
        return company.getListView();
    }

    @Test
    public void aChatStartsWithAPersonPickedFromTheChatTab() throws Exception {
        Host host = ChatSteps.newHost();
        ListView found = searchNewChat(host, "Sam 01");
        // The first person found is read at list position 1, and the clicks use the same position.
        assertEquals("Sam 01", ((ListItem) found.getItemAtPosition(1)).displayName);
        // Clicking a person opens a ChatWindowActivity for a new room on the server that holds the
        // user and that person.
        found.performItemClick(null, 1, 1);

        ChatWindowFragment chat = ((ChatWindowActivity) host.settle()).chatFragment;
        assertEquals("Sam 01", chat.titleText.getText().toString());
        // The server room lists the user first, then the picked person.
        assertEquals("Alice;Sam 01;", serverMembers(chat.chatRoom.groupId));
    }

    @Test
    public void theOneTapPickerOpensADepartmentsChatAndRefusesTheUserThemself() throws Exception {
        Host host = ChatSteps.newHost();
        ListView found = searchNewChat(host, "Alice");
        // Picking the user themself shows the refusal toast and leaves the picker open. It must be
        // finished before the next search.
        found.performItemClick(null, 1, 1);
        host.settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fail_startchat_yourself),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof OpenChatTabHostActivity);
        host.top().finish();
        host.settle();

        found = searchNewChat(host, "Sales");
        assertEquals("Sales", ((ListItem) found.getItemAtPosition(1)).displayName);
        found.performItemClick(null, 1, 1);
        ChatWindowFragment chat = ((ChatWindowActivity) host.settle()).chatFragment;
        String sales = chat.chatRoom.groupId;
        // A department pick opens a room of RoomType "D" whose id equals the CRGuid on the
        // department's employee record. Its members start with the department's people under their
        // full names.
        assertEquals("D", StandInServer.running.find("chat_rooms", "RoomId", sales).getString("RoomType"));
        assertEquals(StandInServer.running.find("employees", "EmployeeId", "G10").getString("CRGuid"), sales);
        assertTrue(serverMembers(sales).startsWith("Alice Chen;Sam Lee 01;"));

        // A department the user is not in opens its own room, with its people.
        chat.getActivity().finish();
        host.settle();
        found = searchNewChat(host, "Support");
        assertEquals("Support", ((ListItem) found.getItemAtPosition(1)).displayName);
        found.performItemClick(null, 1, 1);
        String support = ((ChatWindowActivity) host.settle()).chatFragment.chatRoom.groupId;
        assertEquals(StandInServer.running.find("employees", "EmployeeId", "G20").getString("CRGuid"), support);
        // Here Alice is appended after the department's person, and adding her to Support does not
        // put Bob into the Sales room.
        assertEquals("Bob Lin;Alice;", serverMembers(support));
        assertFalse(serverMembers(sales).contains("Bob"));
    }

    /** An ad-hoc group of Alice, Bob and Sam 02 on the server, and Alice's chat tab. */
    static ChatRoomFragment groupAndChatTab(Host host) throws Exception {
        // Seeds room R2001 with three members directly in the server's chat_rooms table, then
        // sends a message from Bob. The chat tab is loaded only after both, so its list reflects
        // them.
        StandInServer.running.table("chat_rooms").put(new JSONObject().put("RoomId", "R2001").put("RoomType", "")
                .put("GroupName", "Launch").put("Description", "").put("CreateDate", "2026-01-12T09:00:00.000")
                .put("Members", new JSONArray().put(new JSONObject().put("Name", "Alice").put("UserId", "U1001@corp.example"))
                        .put(new JSONObject().put("Name", "Bob").put("UserId", "U1002@corp.example"))
                        .put(new JSONObject().put("Name", "Sam 02").put("UserId", "U3002@corp.example"))));
        ChatSteps.send("R2001", "U1002@corp.example", "Bob", "Kick-off at 10");
        return ChatSteps.chatTab(host);
    }

    static ChatWindowFragment open(Host host, ChatRoomFragment list, String roomId) {
        // Scans the tab's adapter for a ContactItem with this room id and skips other item types.
        // A row view built from the adapter is passed with its position, so the list's item-click
        // handler runs as it would for a tap.
        for (int position = 0; position < list.adapter.getCount(); position++) {
            Object item = list.adapter.getItem(position);
            if (item instanceof ContactItem && roomId.equals(((ContactItem) item).groupId)) {
                list.listView.performItemClick(list.adapter.getView(position, null, list.listView), position, 0);
                return ((ChatWindowActivity) host.settle()).chatFragment;
            }
        }
        throw new AssertionError("no room " + roomId);
    }

    /**
     * Reads member names straight from the server's room record in stored order, as "name;" pairs.
     * A room that cannot be found makes this throw.
     */
    static String serverMembers(String roomId) throws Exception {
        JSONArray members = StandInServer.running.find("chat_rooms", "RoomId", roomId).getJSONArray("Members");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < members.length(); i++) {
            names.append(members.getJSONObject(i).getString("Name")).append(';');
        }
        return names.toString();
    }

    @Test
    public void aMemberIsAddedToAGroupFromItsMemberList() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = open(host, groupAndChatTab(host), "R2001");
        ChatMemberListActivity list = memberList(host, chat);
        // The list leaves out Alice herself, so only Bob and Sam 02 show.
        assertEquals("Bob;Sam 02;", members(list));

        shadowOf(list).clickMenuItem(R.id.action_addchatmember);
        host.settle();
        AddChatMemberFragment company = page(host, 0);
        // The room's members are listed first and cannot be taken out.
        assertEquals("Bob;Sam 02;", names(company.selectedAdapter.members));
        // isEnabled false on a preselected member is what keeps existing members from being taken
        // out of the selection.
        assertFalse(company.selectedAdapter.members.get(0).isEnabled);
        pick(host, company, "Sam 01");
        company.getView().findViewById(R.id.btn_startchat).performClick();
        // Confirming returns to the same member-list instance, now refreshed. The server appends
        // Sam 01 after the room's existing three members.
        assertTrue(host.settle() == list);
        assertEquals("Alice;Bob;Sam 02;Sam 01;", serverMembers("R2001"));
        assertEquals("Bob;Sam 02;Sam 01;", members(list));
    }

    @Test
    public void addingSomeoneToAOneToOneChatStartsANewGroupThatTheChatSwitchesTo() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        ChatMemberListActivity list = memberList(host, chat);
        shadowOf(list).clickMenuItem(R.id.action_addchatmember);
        host.settle();
        AddChatMemberFragment company = page(host, 0);
        pick(host, company, "Sam 01");
        company.getView().findViewById(R.id.btn_startchat).performClick();
        host.settle();
        // Adding someone to the one-to-one room R1001 creates a different room whose id also
        // starts with "R". That room lists the added person first and the user last, while R1001
        // keeps only Alice and Bob.
        assertTrue(list.chatRoomId.startsWith("R") && !"R1001".equals(list.chatRoomId));
        assertEquals("Sam 01;Bob;Alice;", serverMembers(list.chatRoomId));
        assertEquals("Alice;Bob;", serverMembers("R1001"));

        // Back in the chat: it is now the new group's.
        list.finish();
        // Finishing the list returns to the chat window, which now holds the new group's room id.
        ChatWindowFragment group = ((ChatWindowActivity) host.settle()).chatFragment;
        assertEquals(list.chatRoomId, group.chatRoom.groupId);
    }

    @Test
    public void theUserLeavesAGroupFromItsOptions() throws Exception {
        Host host = ChatSteps.newHost();
        ChatRoomFragment tab = groupAndChatTab(host);
        ChatWindowFragment chat = open(host, tab, "R2001");
        Activity window = chat.getActivity();
        // Option index 2 leaves the group. The window finishes, the server drops Alice from R2001,
        // and the tab's adapter no longer lists the room.
        ChatWindowFragmentTest.option(host, chat, 2);
        assertTrue(window.isFinishing() || window.isDestroyed());
        assertEquals("Bob;Sam 02;", serverMembers("R2001"));
        for (int i = 0; i < tab.adapter.getCount(); i++) {
            Object item = tab.adapter.getItem(i);
            assertFalse(item instanceof ContactItem && "R2001".equals(((ContactItem) item).groupId));
        }
    }
}

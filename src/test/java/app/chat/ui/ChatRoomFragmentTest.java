/*
 * Robolectric tests of the chat tab's room list, built on ChatSteps. Each test resets chat state
 * and the server seed with newHost, may have other users act over HTTP, and then opens Alice's
 * chat tab with chatTab. Rows are read straight from the fragment's adapter, and badge reads the
 * unread figure from the chat tab's header. One test long-presses a room, confirms the delete, and
 * checks both the adapter and the server. The other checks that unread rooms sort before read ones
 * and that counts climb as messages arrive while the list is shown.
 */
package app.chat.ui;

import static app.chat.ui.ChatSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomFragmentTest {

    /**
     * Finds the chat tab's header by looking up "chat" in tabKeys and taking the view at the same
     * index in tabViews, so the two lists must stay parallel. When the badge is not VISIBLE it
     * returns "" rather than whatever text the hidden view still holds.
     */
    String badge(ChatRoomFragment list) {
        MainActivity main = (MainActivity) list.getActivity();
        View tab = main.tabViews.get(main.tabKeys.indexOf("chat"));
        return tab.findViewById(R.id.badge).getVisibility() == View.VISIBLE ? text(tab, R.id.badge) : "";
    }

    @Test
    public void theChatTabListsRoomsWithLastMessageAndUnreadCountAndDeletesOne() throws Exception {
        Host host = ChatSteps.newHost();
        ChatRoomFragment list = ChatSteps.chatTab(host);

        // The seed gives Alice one room, with Bob, whose last message is unread, so both the row
        // count and the badge read 1.
        assertEquals(1, list.adapter.getCount());
        // A null convertView makes the adapter build a fresh row, so the assertions see the
        // current binding and not a recycled view.
        View row = list.adapter.getView(0, null, list.listView);
        assertEquals("Bob", text(row, R.id.txtChatMember));
        assertEquals("Sure, see you there.", text(row, R.id.txtChatMessage));
        assertEquals("1", text(row, R.id.txtUnreadCount));
        assertEquals("1", badge(list));

        // A long press offers to delete the room; after confirming it is gone here and on the server.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, row, 0, 0);
        // The long press raises an appcompat list dialog whose first item is the delete choice.
        // Clicking it raises a platform AlertDialog, and its positive button confirms.
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = choice.getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle lets the delete request reach the server and the list refresh before the checks.
        host.settle();

        assertEquals(0, list.adapter.getCount());
        // On the server the room row stays; deleting adds Alice's id as a key of its Hidden
        // object.
        assertTrue(StandInServer.running.find("chat_rooms", "RoomId", "R1001").getJSONObject("Hidden").has("U1001@corp.example"));
    }

    @Test
    public void unreadRoomsComeFirstNewestFirstAndNewMessagesCountUp() throws Exception {
        Host host = ChatSteps.newHost();
        // ChatSteps.call returns the status, a space, then the body, so substring(4) strips a
        // three-digit status and its space, e.g. "200 {...}" becomes "{...}" before RoomId is
        // read.
        String dan = new JSONObject(ChatSteps.call("/chat/v3/v3_OpenSingleChat", "U1001@corp.example", new JSONObject()
                .put("userId", "U1001@corp.example").put("userName", "Alice").put("targetUserId", "U1003@corp.example").put("targetName", "Dan"))
                .substring(4)).getString("RoomId");
        // Dana, not Alice, opens this room, so it exists on the server before Alice's app has seen
        // it.
        String dana = new JSONObject(ChatSteps.call("/chat/v3/v3_OpenSingleChat", "U1004@corp.example", new JSONObject()
                .put("userId", "U1004@corp.example").put("userName", "Dana").put("targetUserId", "U1001@corp.example").put("targetName", "Alice"))
                .substring(4)).getString("RoomId");
        // Alice's own message leaves Dan's room read for her, while Dana's message makes that room
        // unread.
        ChatSteps.send(dan, "U1001@corp.example", "Alice", "Are you in today?");
        ChatSteps.send(dana, "U1004@corp.example", "Dana", "Meeting moved to 3pm");
        ChatRoomFragment list = ChatSteps.chatTab(host);

        // Unread rooms (Dana's newer, then Bob's) before the read one, whatever its time.
        assertEquals(3, list.adapter.getCount());
        assertEquals("Dana", text(list.adapter.getView(0, null, list.listView), R.id.txtChatMember));
        assertEquals("Bob", text(list.adapter.getView(1, null, list.listView), R.id.txtChatMember));
        assertEquals("Dan", text(list.adapter.getView(2, null, list.listView), R.id.txtChatMember));
        assertEquals(View.GONE, list.adapter.getView(2, null, list.listView).findViewById(R.id.txtUnreadCount).getVisibility());
        // The badge sums unread messages over all rooms: 1 from Dana plus 1 from Bob gives 2.
        assertEquals("2", badge(list));

        // Bob writes twice while the list shows: his room comes first with 3 unread.
        ChatSteps.send("R1001", "U1002@corp.example", "Bob", "Running late");
        ChatSteps.send("R1001", "U1002@corp.example", "Bob", "Start without me");
        // settle delivers the two new messages to the list that is already showing.
        host.settle();
        View first = list.adapter.getView(0, null, list.listView);
        assertEquals("Bob", text(first, R.id.txtChatMember));
        assertEquals("Start without me", text(first, R.id.txtChatMessage));
        assertEquals("3", text(first, R.id.txtUnreadCount));
        // After the two new messages Bob's room has 3 unread and Dana's 1, so the badge reads 4.
        assertEquals("4", badge(list));
    }
}

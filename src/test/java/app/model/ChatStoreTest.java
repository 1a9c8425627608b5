/*
 * Runs the chat store against a real SQLite database under Robolectric. Before each test, both
 * session holders get the same user id and ChatDbHelper opens the database; after each test it is
 * closed. The helpers build server-shaped JSON: a two-member list and a message in room r1. The
 * tests write through Conversation2 and read back through ChatStore and raw cursors, covering
 * opened rooms, pushed messages, full list imports, question messages and the push and block row.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import app.chat.db.ChatDbHelper;
import app.config.UserSession;
import app.ui.SessionStore;

/** The chat store keeps what the server sends: rooms, messages, questions, push and block states. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    @Before
    public void openStore() {
        SessionStore.currentUser = "alice";
        // Both session holders get the same id, so the current user is the same whichever holder
        // is read.
        UserSession.userId = "alice";
        ChatDbHelper.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeStore() {
        ChatDbHelper.closeDatabase();
    }

    private static JSONArray members() throws Exception {
        // One of the two members is the current user. That leaves one other member, whose name
        // becomes the room's default name.
        return new JSONArray().put(new JSONObject().put("Name", "Alice").put("UserId", "alice"))
                .put(new JSONObject().put("Name", "Bob").put("UserId", "bob"));
    }

    private static JSONObject message(String id, String from, String date, String text) throws Exception {
        // Every message is addressed to room r1, so all the messages a test saves land in one
        // room.
        return new JSONObject().put("ConversationId", "r1").put("FromUser", from).put("FromUserName", from)
                .put("Text", text).put("SentDate", date).put("Members", members()).put("SystemMessageType", "")
                .put("GroupName", JSONObject.NULL).put("CanChat", true).put("isRead", false).put("MessageId", id)
                .put("SharingType", 1).put("RoomType", "").put("Description", "");
    }

    private static int count(Cursor c) {
        // The count is read before the cursor is closed.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void openedRoomAndIncomingMessageAreStored() throws Exception {
        // An OpenSingleChat reply as the request hands it on: room id, members; the date has no
        // milliseconds.
        String id = Conversation2.saveConversation(new JSONArray().put("r1").put(members()), "2024-05-01T09:00:00");
        // saveConversation returns the room id, which is taken from the first entry of the array.
        assertEquals("r1", id);
        ContactItem room = ChatStore.getInboxItem("r1");
        assertEquals("Bob", room.defaultName);
        assertTrue("a room the user opened is read", room.isFavorite);
        // "ALICE" still excludes the member "alice", so the match ignores case: 2 members minus 1
        // leaves 1.
        assertEquals(1, Conversation2.getMembersExcept("r1", "ALICE").size());

        JSONArray pushed = new JSONArray().put(message("m1", "bob", "2024-05-01T10:00:00.000", "hi"));
        Conversation2.saveMessage(pushed);
        // Saving the same push twice keeps one row, as the count below shows, so MessageId is not
        // stored twice.
        Conversation2.saveMessage(pushed);
        room = ChatStore.getInboxItem("r1");
        assertEquals("hi", room.subtitle);
        assertFalse("a message from another user leaves the room unread", room.isFavorite);
        assertEquals("the same message twice is stored once", 1, count(Conversation2.queryMessages(room)));
        assertEquals(1, Conversation2.getUnreadMessageCount());

        // Marking m1 read sets the room read again and brings the unread count back to 0.
        Conversation2.markMessagesRead("r1", new ArrayList<>(Collections.singletonList("m1")), true);
        assertTrue(ChatStore.getInboxItem("r1").isFavorite);
        assertEquals(0, Conversation2.getUnreadMessageCount());
        // The date returned keeps its milliseconds, so it is the message's date and not the room's
        // opening date, which has none.
        assertEquals("2024-05-01T10:00:00.000", ChatStore.getEarliestUnsentDate("r1"));
    }

    @Test
    public void conversationListReplacesTheStore() throws Exception {
        // The room "old" exists before the import. Its absence afterwards shows that the import
        // replaces the store instead of merging into it.
        Conversation2.saveConversation(new JSONArray().put("old").put(members()), null);
        // The messages are listed newer first. The subtitle check below shows that the newest
        // message is the one shown.
        JSONObject thread = new JSONObject().put("ConversationId", "r1").put("isRead", true).put("Members", members())
                .put("Messages", new JSONArray().put(message("m2", "bob", "2024-05-02T08:00:00.000", "later"))
                        .put(message("m1", "bob", "2024-05-01T08:00:00.000", "earlier")));

        // The reply wraps the list of threads in an outer array.
        Conversation2.importConversations(new JSONArray().put(new JSONArray().put(thread)));

        assertNull(ChatStore.getInboxItem("old"));
        assertEquals("the newest message shows in the list", "later", ChatStore.getInboxItem("r1").subtitle);
        assertEquals(2, Conversation2.queryMembers("r1").size());
        assertEquals("2024-05-02T08:00:00.000", Conversation2.getLatestSentDate());

        ChatStore.deleteConversation("r1");
        assertNull(ChatStore.getInboxItem("r1"));
        // With the only room deleted, no message date is left, so the latest date is null.
        assertNull(Conversation2.getLatestSentDate());
    }

    @Test
    public void questionTravelsThroughTheStore() throws Exception {
        // Two options: the first has a child node and the second takes text input, each flagged
        // "Y".
        JSONObject question = new JSONObject().put("QuestionKey", "q1").put("HelperText", "Pick one")
                .put("Options", new JSONArray()
                        .put(new JSONObject().put("NodeId", "n1").put("Text", "Yes").put("IfChildNode", "Y"))
                        .put(new JSONObject().put("NodeId", "n2").put("Text", "Other").put("IsTextInput", "Y")));
        // Questions goes in as a JSON string, not as a nested object.
        Conversation2.saveMessage(new JSONArray().put(message("m1", "bob", "2024-05-01T10:00:00.000", "?")
                .put("Questions", question.toString()).put("IsAnswer", "N")));

        Cursor c = Conversation2.queryMessages(ChatStore.getInboxItem("r1"));
        c.moveToFirst();
        // TreeEvent parses the stored question string back into its options.
        TreeEvent stored = new TreeEvent(c.getString(c.getColumnIndexOrThrow("questionstring")));
        assertEquals("q1", c.getString(c.getColumnIndexOrThrow("questionkey")));
        c.close();
        assertEquals("Pick one", stored.helperText);
        assertEquals("Y", stored.choices.get(0).ifChildNode);
        assertTrue(stored.choices.get(1).isTextInput());
        // Index 1 picks the second option, so the answer carries its NodeId n2 together with the
        // typed text.
        JSONObject answer = stored.toJsonWithAnswer(1, "Maybe");
        assertEquals("n2", answer.getString("AnswerNodeId"));
        assertEquals("Maybe", answer.getString("AnswerText"));
    }

    @Test
    public void pushAndBlockStatesKeepEachOther() throws Exception {
        // The push state is written first and the block state second. Both must land in the same
        // push_state row.
        Conversation2.setPushState("r1", false);
        // The blocked list mixes an object with UserId and a bare string. Both come out joined by
        // ';'.
        JSONArray blocked = new JSONArray().put(new JSONObject().put("UserId", "bob")).put("carol");
        Conversation2.saveBlockStatus(new BlockedUsers[]{new BlockedUsers("r1", null, "Y", "N", blocked)});

        Cursor c = ChatStore.database().query("push_state", null, "p_conversationid = ?", new String[]{"r1"}, null, null, null);
        // A single row shows that the second write updated the room's row and did not insert
        // another.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("N", c.getString(c.getColumnIndexOrThrow("pushstate")));
        assertEquals("Y", c.getString(c.getColumnIndexOrThrow("blockbyme")));
        assertEquals("bob;carol", c.getString(c.getColumnIndexOrThrow("blockbyme_members")));
        c.close();
    }
}

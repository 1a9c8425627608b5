/*
 * Robolectric tests of the chat window covering opening rooms, paging older messages, sending and
 * receiving with read receipts, refused sends, the options menu, replies to helper questions,
 * image attachments and senders' pictures. Each test starts with ChatSteps.newHost, often edits
 * the StandInServer tables directly, and reaches a room through openBobsRoom or the loading
 * activity. The helpers read rows straight from the fragment's message adapter, look up server
 * messages by text, imitate a pull-down gesture on the message list, and pick and confirm entries
 * from the options popup.
 */
package app.chat.ui;

import static app.chat.ui.ChatSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.syriza.cmp.chat.ChatWindowActivity;
import com.syriza.cmp.chat.ChatWindowLoadingActivity;
import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.model.ContactItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatWindowFragmentTest {

    /** Alice opens the seeded room with Bob from the chat tab. */
    static ChatWindowFragment openBobsRoom(Host host, ChatRoomFragment list) {
        // Scans the adapter for the row whose groupId is R1001, so that room must be in the list.
        int position = 0;
        while (!"R1001".equals(((ContactItem) list.adapter.getItem(position)).groupId)) {
            position++;
        }
        // The click opens the chat window. settle returns it as the top activity, and its
        // chatFragment is what the helper hands back.
        list.listView.performItemClick(list.adapter.getView(position, null, list.listView), position, 0);
        Activity top = host.settle();
        return ((ChatWindowActivity) top).chatFragment;
    }

    /**
     * Builds a fresh row on each call, so the text reflects the adapter's current data.
     */
    static String row(ChatWindowFragment chat, int position, int id) {
        return text(chat.messageAdapter.getView(position, null, chat.messageList), id);
    }

    /**
     * Returns a server message with exactly this text, or null when there is none, which the
     * refused-send test relies on.
     */
    static JSONObject serverMessage(String text) throws Exception {
        return StandInServer.running.find("chat_messages", "Text", text);
    }

    @Test
    public void aChatWithAPersonOpensAndOlderMessagesLoadOnAPullAtTheTop() throws Exception {
        Host host = ChatSteps.newHost();
        JSONArray messages = StandInServer.running.table("chat_messages");
        // Adds 25 messages from Bob that Alice has already read. %02d pads the minute, e.g. 7
        // becomes "07", so the timestamps sort as strings in time order. With the seed's two
        // messages the room holds 27.
        for (int i = 1; i <= 25; i++) {
            messages.put(new JSONObject().put("ConversationId", "R1001").put("MessageId", "B" + i).put("FromUser", "U1002@corp.example")
                    .put("FromUserName", "Bob").put("Text", "note " + i).put("SystemMessageType", "").put("SharingType", 1)
                    .put("SentDate", String.format("2026-01-11T10:%02d:00.000", i)).put("ReadBy", new JSONArray().put("U1001@corp.example")));
        }
        ChatRoomFragment list = ChatSteps.chatTab(host);

        // As the address book opens it: the loading screen asks the server for the room with Dan.
        Activity top = host.start(new Intent(RuntimeEnvironment.getApplication(), ChatWindowLoadingActivity.class)
                .putExtra("receiverId", "U1003@corp.example").putExtra("receiverName", "Dan"));
        top = host.settle();
        ChatWindowFragment dan = ((ChatWindowActivity) top).chatFragment;
        // The loading screen opens a new room with Dan: its title comes from receiverName and it
        // holds no messages.
        assertEquals("Dan", dan.titleText.getText().toString());
        assertEquals(0, dan.messageAdapter.getCount());
        // Finishing the window returns to the chat tab, so openBobsRoom can click the list.
        top.finish();
        host.settle();

        // Bob's room holds the newest 20 of its 27 messages. Pulling down at the top fetches the older
        // ones from the server; pulling again shows them.
        ChatWindowFragment bob = openBobsRoom(host, list);
        // Only the newest 20 of the 27 messages load: notes 6 to 25. The 7 older ones are the
        // seed's two plus notes 1 to 5, so note 6 is first.
        assertEquals(20, bob.messageAdapter.getCount());
        assertEquals("note 6", row(bob, 0, R.id.txtMessage));
        pullDown(host, bob);
        // After the first pull the older messages are in the local chatmessage table: the rows
        // dated before note 6 number 7. ChatTable2 is used here only to query that table.
        android.database.Cursor older = new app.chat.db.ChatTable2(3).rawQuery2("select * from chatmessage where sentdate < ?",
                new String[]{"2026-01-11T10:06:00.000"});
        assertEquals(7, older.getCount());
        older.close();
        // The second pull moves the stored messages into the list, so all 27 show and the seed's
        // oldest message comes first.
        pullDown(host, bob);
        assertEquals(27, bob.messageAdapter.getCount());
        assertEquals("Hi Bob, lunch at noon?", row(bob, 0, R.id.txtMessage));
    }

    @Test
    public void aSentMessageReachesTheServerAndTheOtherSidesReplyAndReadingShowBothWays() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = openBobsRoom(host, ChatSteps.chatTab(host));
        // The seeded room has Alice's question and Bob's answer.
        assertEquals(2, chat.messageAdapter.getCount());
        // Opening the room told the server Alice read Bob's message.
        assertTrue(serverMessage("Sure, see you there.").getJSONArray("ReadBy").toString().contains("U1001@corp.example"));

        chat.messageInput.setText("On my way");
        chat.sendButton.performClick();
        // Before settle the new row at position 2 shows the sending status. Once the server
        // accepts the message, that status becomes blank.
        assertEquals(getString(R.string.chat_sending), row(chat, 2, R.id.txtStatus));
        host.settle();
        JSONObject sent = serverMessage("On my way");
        assertEquals("U1001@corp.example", sent.getString("FromUser"));
        assertEquals("", row(chat, 2, R.id.txtStatus));

        // Bob answers from his app; it shows in Alice's open chat and is read at once.
        ChatSteps.send("R1001", "U1002@corp.example", "Bob", "Great, table 4");
        host.settle();
        // The count is the two seed messages, Alice's and Bob's reply: 4.
        assertEquals(4, chat.messageAdapter.getCount());
        assertEquals("Great, table 4", row(chat, 3, R.id.txtMessage));
        assertTrue(serverMessage("Great, table 4").getJSONArray("ReadBy").toString().contains("U1001@corp.example"));

        // Bob reads Alice's message: she sees it read.
        ChatSteps.call("/chat/readstatus/roomId/R1001/" + serverMessage("Great, table 4").getString("MessageId"), "U1002@corp.example", null);
        host.settle();
        // Bob's read receipt changes Alice's row status to the read-count string for 1.
        assertEquals(getString(R.string.chat_read_count, 1), row(chat, 2, R.id.txtStatus));
    }

    @Test
    public void aRefusedSendIsMarkedNotSentAndTheRoomCanBeMutedClearedAndBlocked() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = openBobsRoom(host, ChatSteps.chatTab(host));

        // Bob blocks the room just as Alice writes: the server refuses her message.
        assertTrue(ChatSteps.call("/chat/v3/BlockChat", "U1002@corp.example", new JSONObject().put("RoomId", "R1001")
                .put("UserId", "U1002@corp.example").put("Block", true)).startsWith("200"));
        chat.messageInput.setText("Hello?");
        chat.sendButton.performClick();
        host.settle();
        // The refused send leaves the local row marked as failed, and no message with that text
        // exists on the server.
        assertEquals(getString(R.string.chat_send_failed), row(chat, 2, R.id.txtStatus));
        assertEquals(null, serverMessage("Hello?"));
        // Bob unblocks the room before the options menu is tried.
        ChatSteps.call("/chat/v3/BlockChat", "U1002@corp.example", new JSONObject().put("RoomId", "R1001").put("UserId", "U1002@corp.example").put("Block", false));
        host.settle();

        // Notifications off, then clear the messages, then block: each from the options menu.
        option(host, chat, 0);
        // Menu position 0 turns notifications off: the room's Notify entry for Alice becomes "N".
        assertEquals("N", StandInServer.running.find("chat_rooms", "RoomId", "R1001").getJSONObject("Notify").getString("U1001@corp.example"));
        // Position 2 clears the messages: the list empties and the server records Alice's id in
        // Purged.
        option(host, chat, 2);
        assertEquals(0, chat.messageAdapter.getCount());
        assertTrue(StandInServer.running.find("chat_rooms", "RoomId", "R1001").getJSONObject("Purged").has("U1001@corp.example"));
        // The window is kept before blocking because blocking finishes it.
        Activity window = chat.getActivity();
        option(host, chat, 1);
        assertTrue(window.isFinishing() || window.isDestroyed());
        // The block holds on the server, so Bob's next send is refused with status 400.
        assertTrue(ChatSteps.send("R1001", "U1002@corp.example", "Bob", "Still there?").startsWith("400"));
    }

    @Test
    public void aReplyToAHelpersQuestionSendsThePickedOption() throws Exception {
        Host host = ChatSteps.newHost();
        // A room of type H with Alice and Bob is added straight to the server table.
        StandInServer.running.table("chat_rooms").put(new JSONObject().put("RoomId", "R3001").put("RoomType", "H")
                .put("GroupName", "IT help").put("Description", "").put("CreateDate", "2026-01-12T09:00:00.000")
                .put("Members", new JSONArray().put(new JSONObject().put("Name", "Alice").put("UserId", "U1001@corp.example"))
                        .put(new JSONObject().put("Name", "Bob").put("UserId", "U1002@corp.example"))));
        JSONArray options = new JSONArray();
        // Two leaf options whose node ids are "n-Laptop" and "n-Phone".
        for (String choice : new String[]{"Laptop", "Phone"}) {
            options.put(new JSONObject().put("NodeId", "n-" + choice).put("Text", choice).put("IfChildNode", "N").put("IsTextInput", "N"));
        }
        // Questions is sent as a JSON string inside the message, not as a nested object.
        ChatSteps.call("/chat/v3/SendMessage", "U1002@corp.example", new JSONObject().put("ConversationId", "R3001").put("FromUser", "U1002@corp.example")
                .put("FromUserName", "Bob").put("Text", "What broke?").put("SharingType", "1").put("IsAnswer", "N")
                .put("Questions", new JSONObject().put("QuestionKey", "q1").put("HelperText", "What broke?").put("Options", options).toString()));
        ChatWindowFragment chat = ChatMemberTest.open(host, ChatSteps.chatTab(host), "R3001");

        // Reply on Bob's question, pick the second option, write and send.
        chat.messageAdapter.getView(0, null, chat.messageList).findViewById(R.id.img_action).performClick();
        host.settle();
        // Position and id 1 pick the second option, so the answer should carry "n-Phone".
        chat.optionPanel.optionList.performItemClick(null, 1, 1);
        chat.messageInput.setText("The screen stays dark");
        chat.sendButton.performClick();
        host.settle();
        JSONObject sent = serverMessage("The screen stays dark");
        assertEquals("Y", sent.getString("IsAnswer"));
        // The answer's Questions string is parsed again to read AnswerNodeId.
        assertEquals("n-Phone", new JSONObject(sent.getString("Questions")).getString("AnswerNodeId"));
    }

    @Test
    public void anImagePickedFromTheAttachmentPanelIsSentAsAnImageMessage() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = openBobsRoom(host, ChatSteps.chatTab(host));
        // A real PNG from the app's resources is put in the public Pictures folder so the picker
        // result points at a readable file.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "whiteboard.png");
        photo.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/drawable/upload_icon_music.png").toPath(), photo.toPath());

        chat.getView().findViewById(R.id.attach).performClick();
        chat.attachmentPanel.findViewById(R.id.sendImage).performClick();
        // The image button starts an activity for a result. The test answers it directly with a
        // file Uri, as a picker would.
        ShadowActivity window = shadowOf(chat.getActivity());
        window.receiveResult(window.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The picture shows first; Send sends it.
        host.settle().findViewById(R.id.send).performClick();
        host.settle();

        // Image messages carry the file name as their Text, so the lookup is by name.
        JSONObject sent = serverMessage("whiteboard.png");
        // SharingType 2 marks an image, and ImageFiles.Title repeats the file name.
        assertEquals(2, sent.getInt("SharingType"));
        assertEquals("whiteboard.png", sent.getJSONObject("ImageFiles").getString("Title"));
        assertEquals("", row(chat, 2, R.id.txtStatus));
    }

    @Test
    public void aSendersPictureShowsInTheOpenChatOnceDownloadedAndATapOpensTheirProfile() throws Exception {
        Host host = ChatSteps.newHost();
        // Clearing the cache's status makes Bob's row start with the default picture.
        app.model.UserImageCache.clearStatus();
        ChatWindowFragment chat = openBobsRoom(host, ChatSteps.chatTab(host));
        // getCreatedFromResId names the resource the drawable came from: the default user image.
        assertEquals(R.drawable.img_userdefaultimage_list, shadowOf(bobsPicture(chat).getDrawable()).getCreatedFromResId());

        // Bob's picture finishes downloading while the chat is open: his row redraws with it.
        app.model.UserImageCache.saveImage("U1002@corp.example", Files.readAllBytes(new File("src/main/res/drawable/img_user.png").toPath()),
                true, 128, app.model.ImageFormat.PNG);
        host.settle();
        // -1 means the drawable was not created from a resource, so it now comes from the saved
        // bytes.
        assertEquals(-1, shadowOf(bobsPicture(chat).getDrawable()).getCreatedFromResId());

        bobsPicture(chat).performClick();
        // The tap opens a screen whose intent carries Bob's id as the UserId extra.
        assertEquals("U1002@corp.example", host.settle().getIntent().getStringExtra("UserId"));
    }

    /** The picture beside Bob's message as the list shows it. */
    static android.widget.ImageView bobsPicture(ChatWindowFragment chat) {
        // ListView children are only the visible rows, so adapter position 1, Bob's seed message,
        // becomes a child index by subtracting the first visible position.
        android.view.View row = chat.messageList.getChildAt(1 - chat.messageList.getFirstVisiblePosition());
        return (android.widget.ImageView) row.findViewById(R.id.imgchatPeople);
    }

    static void pullDown(Host host, ChatWindowFragment chat) {
        // Scrolls to the top first, so the gesture counts as a pull at the top.
        chat.messageList.setSelection(0);
        host.settle();
        // Down at y 20 and up at y 300 a tenth of a second later make a 280-pixel downward drag
        // with no move events in between.
        long t = SystemClock.uptimeMillis();
        chat.messageList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        chat.messageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        host.settle();
    }

    /** Picks the option at this place in the options menu and confirms it. */
    static void option(Host host, ChatWindowFragment chat, int position) {
        // The more button opens a popup whose content's second child is the grid of options.
        chat.getView().findViewById(R.id.more).performClick();
        GridView grid = (GridView) ((android.view.ViewGroup) chat.actionMenuPopup.popupWindow.getContentView()).getChildAt(1);
        grid.performItemClick(null, position, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * The arguments fill the string's format placeholders, as in chat_read_count with 1.
     */
    static String getString(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}

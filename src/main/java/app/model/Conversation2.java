/*
 * Parses one room of the conversation list into its id, read flag, members and messages. Static
 * entry points turn server JSON into rows of the chat tables. Parsing goes through the
 * Conversation and Member constructors. Storing goes through ChatTable2, built with 0 for room
 * entries, 2 for members, 3 for messages and 4 for finding pending sends, and through direct SQL
 * on ChatStore.database(). UserSession.userId is read at each call as the current user, so it must
 * be set before these run.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.db.ChatTable2;
import app.config.UserSession;

/**
 * One chat room as the server's conversation list gives it, and the chat store's handling of what
 * the server sends: rooms, messages, read, push and block states. A room in the list is
 * {"ConversationId":"r1","isRead":false,"Members":[{"Name":"Ann","UserId":"ann"}],
 * "Messages":[message, ...]}, each message in the form Conversation reads. Without an open chat
 * database (ChatDbHelper.instance) nothing is stored and the reads give nothing.
 */
public class Conversation2 {
    public String conversationId;
    public boolean read;
    public ArrayList<Member> members;
    public ArrayList<Conversation> messages;
    /** The newest message, or null when the room has none. */
    public Conversation latestMessage;

    /**
     * Throws JSONException or ParseException when the id or a message is malformed. Without
     * "Members" the latest message's members are used.
     */
    public Conversation2(JSONObject json) throws JSONException, ParseException {
        // getString throws when ConversationId is missing, so a room without an id fails the whole
        // import. A missing isRead gives false.
        conversationId = json.getString("ConversationId");
        read = json.optBoolean("isRead");
        messages = new ArrayList<>();
        JSONArray list = json.optJSONArray("Messages");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                Conversation message = new Conversation(list.getJSONObject(i));
                messages.add(message);
                // Only a strictly later sentDate replaces the latest, so on equal dates the
                // earlier message in the list stays latest.
                if (latestMessage == null || message.sentDate.compareTo(latestMessage.sentDate) > 0) {
                    latestMessage = message;
                }
            }
        }
        // A room-level member list wins over the message's.
        JSONArray memberList = json.optJSONArray("Members");
        if (memberList != null) {
            members = new ArrayList<>();
            for (int i = 0; i < memberList.length(); i++) {
                members.add(new Member(memberList.getJSONObject(i)));
            }
        } else if (latestMessage != null && latestMessage.members != null) {
            // Shares the latest message's list object rather than copying it, so a change to one
            // shows in the other.
            members = latestMessage.members;
        } else {
            // members is never null after construction, even for a room with no messages.
            members = new ArrayList<>();
        }
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    /**
     * Replaces the stored rooms, members and messages with the server's conversation list, the
     * first element of json (or json itself when it holds the rooms directly).
     */
    public static void importConversations(JSONArray json) throws JSONException, ParseException {
        // [[room1, room2]] gives the inner array, while [room1, room2] is used as is. An empty
        // json is used as is.
        JSONArray list = json.length() > 0 && json.opt(0) instanceof JSONArray ? json.getJSONArray(0) : json;
        ArrayList<Conversation2> threads = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // All rooms are parsed before anything is stored, so one malformed room throws before
            // any table is touched.
            threads.add(new Conversation2(list.getJSONObject(i)));
        }
        // Rooms are stored first, then members, then messages.
        new ChatTable2(0).insertConversations(threads, UserSession.userId);
        new ChatTable2(2).insertConversationMembers(threads);
        new ChatTable2(3).insertMessages(threads);
    }

    /**
     * Stores a room the server opened: json holds the room id, its members, and optionally the
     * room type and description. A room already stored only gets the new members. createDate
     * (the server's time, or now when null) dates a new room. Returns the room id.
     */
    public static String saveConversation(JSONArray json, String createDate) throws JSONException, ParseException {
        // Position 0 is the id and position 1 the member array; both are required, or
        // JSONException is thrown. Positions 2 and 3 give "" when missing or null.
        String roomId = json.getString(0);
        JSONArray memberList = json.getJSONArray(1);
        String roomType = json.isNull(2) ? "" : json.optString(2, "");
        String description = json.isNull(3) ? "" : json.optString(3, "");
        ArrayList<Member> members = new ArrayList<>();
        for (int i = 0; i < memberList.length(); i++) {
            members.add(new Member(memberList.getJSONObject(i)));
        }
        // The new room is built as a Conversation, sent by the current user and dated by
        // toSentDate(createDate), so upsertConversation can store it like a message's room.
        Conversation room = new Conversation(roomId, "", UserSession.userId, toSentDate(createDate), "", "", "",
                "1", "1", roomId, null, 1, "", "", "", roomType, description);
        room.members = members;
        if (!new ChatTable2(0).hasConversation(roomId)) {
            new ChatTable2(0).upsertConversation(room, UserSession.userId, true);
        }
        // Runs whether or not the room was already stored.
        new ChatTable2(2).replaceChatMembers(room);
        return roomId;
    }

    /**
     * Stores a message the server pushed (the first element of json) and updates its room's entry.
     * Returns the message.
     */
    public static Conversation saveMessage(JSONArray json) throws JSONException, ParseException {
        Conversation message = new Conversation(json);
        storeMessage(message, UserSession.userId);
        return message;
    }

    /**
     * Stores the messages sent since the last sync. When needReconnect is set the server has
     * deleted messages, so the stored messages of each room in the list are dropped first.
     * Messages of type "deleted" are stored only with includeDeleted.
     */
    public static void importMessages(JSONArray messages, boolean needReconnect, boolean includeDeleted)
            throws JSONException, ParseException {
        String me = UserSession.userId;
        HashSet<String> cleared = new HashSet<>();
        for (int i = 0; i < messages.length(); i++) {
            Conversation message = new Conversation(messages.getJSONObject(i));
            // cleared.add is true only the first time a room id appears, so each room is cleared
            // once, just before its first message in the batch. For rooms r1, r1, r2,
            // deleteMessages runs for r1 and then r2, and both r1 messages are kept.
            if (needReconnect && cleared.add(message.conversationId)) {
                deleteMessages(message.conversationId);
            }
            // A skipped deleted message still clears its room above when needReconnect is set.
            if (includeDeleted || !message.isDeleted()) {
                storeMessage(message, me);
            }
        }
    }

    /**
     * Adds older messages of a room, skipping those already stored; the room's entry is left as it
     * is. Returns how many were added.
     */
    public static int insertMessages(JSONArray messages) throws JSONException, ParseException {
        ChatTable2 table = new ChatTable2(3);
        int added = 0;
        for (int i = 0; i < messages.length(); i++) {
            Conversation message = new Conversation(messages.getJSONObject(i));
            // A message counts only when it was not stored before and insertMessage returns a
            // positive value. With 5 messages of which 2 are already stored, the result is 3.
            if (table.findMessageId(message) < 0 && table.insertMessage(message, UserSession.userId) > 0) {
                added++;
            }
        }
        return added;
    }

    // A message this device sent replaces its local copy; one already stored is skipped.
    private static void storeMessage(Conversation message, String me) {
        ChatTable2 table = new ChatTable2(3);
        // The pending-send lookup runs before the id lookup, so a message this device sent updates
        // its local row instead of being added a second time.
        int localId = new ChatTable2(4).findChatMessageSendId(message);
        if (localId > -1) {
            table.updateSentMessage(localId, message, me);
        } else if (table.findMessageId(message) < 0) {
            table.insertMessage(message, me);
        } else {
            // A message already stored returns here, before the room entry or members are touched.
            return;
        }
        // Own messages mark the room entry read even when the server flags them unread. The sender
        // is compared ignoring case, and with a null user no message counts as own.
        boolean mine = me != null && me.equalsIgnoreCase(message.fromUser);
        new ChatTable2(0).upsertConversation(message, me, mine || message.isRead);
        // Members are replaced only when the message carries some, so an empty list keeps the
        // stored members.
        if (message.members != null && message.members.size() > 0) {
            new ChatTable2(2).replaceChatMembers(message);
        }
    }

    /** Sets the read flag of the room's messages with these ids, and of the room once none is unread. */
    public static void markMessagesRead(String roomId, ArrayList<String> messageIds, boolean read) {
        SQLiteDatabase db = ChatStore.database();
        if (db == null || roomId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // The same values later set the room's isread, so messages and room take the flag in the
        // same form.
        values.put("isread", read);
        // messageIds must not be null. Each id is a separate update, and an unknown id changes
        // nothing.
        for (String messageId : messageIds) {
            db.update("chatmessage", values, "conversationid = ? and messageid = ?", new String[]{roomId, messageId});
        }
        // The room is marked read only once countUnreadMessages finds none left after the updates.
        // Marking messages unread never changes the room entry.
        if (read && new ChatTable2(3).countUnreadMessages(roomId) == 0) {
            db.update("chatinbox", values, "conversationid = ?", new String[]{roomId});
        }
    }

    /** Stores each room's block flags and blocked ids, keeping its push state. */
    public static void saveBlockStatus(BlockedUsers[] users) {
        for (BlockedUsers user : users) {
            ContentValues values = new ContentValues();
            // The block flags come from creator and createdAt, as the BlockedUsers constructor
            // stores them. The push state in roomName is not written, so the stored pushstate is
            // kept.
            values.put("blockbyme", user.creator);
            values.put("blockbyothers", user.createdAt);
            values.put("blockbyme_members", user.blockedUserIds);
            savePushRow(user.roomId, values);
        }
    }

    /** Stores the room's push state: "Y" when on, "N" when off. */
    public static void setPushState(String roomId, boolean on) {
        ContentValues values = new ContentValues();
        values.put("pushstate", on ? "Y" : "N");
        savePushRow(roomId, values);
    }

    private static void savePushRow(String roomId, ContentValues values) {
        SQLiteDatabase db = ChatStore.database();
        if (db == null || roomId == null) {
            return;
        }
        // Update first, and insert only when no row matched, so repeated calls change the room's
        // row instead of adding rows. An inserted row has only these columns set. The room id is
        // added to the caller's values object.
        if (db.update("push_state", values, "p_conversationid = ?", new String[]{roomId}) <= 0) {
            values.put("p_conversationid", roomId);
            db.insert("push_state", null, values);
        }
    }

    /** Removes the room's messages, pending sends and read counts. */
    public static void deleteMessages(String roomId) {
        SQLiteDatabase db = ChatStore.database();
        if (db == null || roomId == null) {
            return;
        }
        String[] args = {roomId};
        // The room entry and members stay; ChatStore.deleteConversation removes those as well.
        db.delete("chatmessage", "conversationid = ?", args);
        db.delete("chatmessagesend", "conversationid = ?", args);
        db.delete("read_status", "r_conversationid = ?", args);
    }

    /** Number of stored messages not read yet, over all rooms. */
    public static int getUnreadMessageCount() {
        return count("select count(*) from chatmessage where isread = '0'");
    }

    /** Sum of the unread counts the server reported for rooms (chatinboxunreadcount). */
    public static int getUnreadCount() {
        return count("select sum(unread_count) from chatinboxunreadcount");
    }

    private static int count(String sql) {
        SQLiteDatabase db = ChatStore.database();
        if (db == null) {
            return 0;
        }
        Cursor c = db.rawQuery(sql, null);
        // No row gives 0. The cursor is closed before the count is returned.
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /** The room's recent messages, oldest first: at least 20, or all unread ones. */
    public static Cursor queryMessages(ContactItem room) {
        if (room == null) {
            return null;
        }
        // The room's groupId is passed as the room id, as in ChatStore.queryMessagesFrom.
        return new ChatTable2(3).getRecentMessages(room.groupId);
    }

    /** The newest sent date of any message the server has, or null when none is stored. */
    public static String getLatestSentDate() {
        SQLiteDatabase db = ChatStore.database();
        if (db == null) {
            return null;
        }
        // Rows still sending or failed are left out, so a later sync asks from the newest message
        // the server already has.
        Cursor c = db.rawQuery("select max(sentdate) from chatmessage where sendstatus is null", null);
        String date = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return date;
    }

    /** The room's stored members, in the order stored; empty for an unknown room. */
    public static ArrayList<Member> queryMembers(String roomId) {
        ArrayList<Member> members = new ArrayList<>();
        SQLiteDatabase db = ChatStore.database();
        if (db == null || roomId == null) {
            return members;
        }
        Cursor c = db.query("chatmembers", new String[]{"username", "userid"}, "conversationid = ?",
                new String[]{roomId}, null, null, "_id asc");
        while (c.moveToNext()) {
            members.add(new Member(c.getString(0), c.getString(1)));
        }
        c.close();
        return members;
    }

    /** The room's members other than userId (compared ignoring case). */
    public static ArrayList<Member> getMembersExcept(String roomId, String userId) {
        ArrayList<Member> members = queryMembers(roomId);
        ArrayList<Member> others = new ArrayList<>();
        for (Member member : members) {
            // Members with a null id are always kept. A null userId keeps everyone, since
            // equalsIgnoreCase(null) is false.
            if (member.userId == null || !member.userId.equalsIgnoreCase(userId)) {
                others.add(member);
            }
        }
        return others;
    }

    // Sent dates are stored as yyyy-MM-dd'T'HH:mm:ss.SSS; a date without milliseconds gets ".000".
    private static String toSentDate(String date) {
        // Null or empty means now, formatted in the device's default time zone with the US locale
        // so the digits are ASCII.
        if (date == null || date.length() == 0) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", java.util.Locale.US)
                    .format(new java.util.Date());
        }
        // A 19-character value without fraction, such as yyyy-MM-dd'T'HH:mm:ss, gains ".000". Any
        // other length, including one that already has milliseconds or a zone, is kept unchanged.
        return date.length() == 19 ? date + ".000" : date;
    }
}

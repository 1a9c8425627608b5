/*
 * Static helpers over the chat tables chatinbox, chatinboxunreadcount, chatmembers, chatmessage
 * and push_state. Each call fetches the database again through database(). Every cursor is closed
 * before the method returns. Member lookup, removal of a room's messages and message queries go to
 * Conversation2 and ChatTable2. A full room delete therefore runs this class's table deletes and
 * then Conversation2.deleteMessages.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.chat.db.ChatDbHelper;
import app.chat.db.ChatTable2;

/**
 * Reads and changes one room's data in the open chat database (ChatDbHelper.instance). Without an
 * open database the reads give null or nothing and the changes do nothing. A message row's
 * sendstatus is null once the server has it, and "F" after its sending failed.
 */
public final class ChatStore {

    /** The room's chat list entry, or null when the room is not stored. */
    public static ContactItem getInboxItem(String roomId) {
        SQLiteDatabase db = database();
        if (db == null || roomId == null) {
            return null;
        }
        ContactItem item = null;
        // Sorted newest first, so when several rows share the room id, the latest one is used.
        Cursor c = db.query("chatinbox", null, "conversationid = ?", new String[]{roomId}, null, null, "sentdate desc");
        if (c.moveToFirst()) {
            // canchat and isread are stored as text; only "1" reads as true, so null or any other
            // value gives false.
            item = new ContactItem(
                    c.getString(c.getColumnIndexOrThrow("conversationid")),
                    c.getString(c.getColumnIndexOrThrow("groupname")),
                    c.getString(c.getColumnIndexOrThrow("roomname")),
                    c.getString(c.getColumnIndexOrThrow("sentdate")),
                    "1".equals(c.getString(c.getColumnIndexOrThrow("canchat"))),
                    "1".equals(c.getString(c.getColumnIndexOrThrow("isread"))),
                    c.getString(c.getColumnIndexOrThrow("text")),
                    c.getString(c.getColumnIndexOrThrow("singleuserid")),
                    c.getString(c.getColumnIndexOrThrow("sysmsgtype")),
                    c.getString(c.getColumnIndexOrThrow("roomtype")),
                    c.getString(c.getColumnIndexOrThrow("description")));
        }
        c.close();
        return item;
    }

    /**
     * The room's members as the server takes them with a message: the stored members, with the
     * current user added under userName when not among them.
     */
    public static ArrayList<Member> getMembersWithNames(String roomId, String userId, String userName) {
        // queryMembers gives an empty list for an unknown room, and then the current user is the
        // only member returned.
        ArrayList<Member> members = Conversation2.queryMembers(roomId);
        boolean found = false;
        for (Member member : members) {
            // Ids are compared ignoring case, so "Ann" matches "ann". A stored member with a null
            // id never matches.
            if (member.userId != null && member.userId.equalsIgnoreCase(userId)) {
                found = true;
                break;
            }
        }
        if (!found && userId != null) {
            // The added member exists only in the returned list; nothing is written to the
            // database.
            members.add(new Member(userName, userId));
        }
        return members;
    }

    /** Removes everything stored for the room: its entry, members, messages and states. */
    public static void deleteConversation(String roomId) {
        SQLiteDatabase db = database();
        if (db == null || roomId == null) {
            return;
        }
        String[] args = {roomId};
        // push_state keys rooms by p_conversationid, the other tables by conversationid.
        db.delete("chatinbox", "conversationid = ?", args);
        db.delete("chatinboxunreadcount", "conversationid = ?", args);
        db.delete("chatmembers", "conversationid = ?", args);
        db.delete("push_state", "p_conversationid = ?", args);
        // Messages, pending sends and read counts are removed by Conversation2.deleteMessages,
        // which fetches the database again itself.
        Conversation2.deleteMessages(roomId);
    }

    /** Removes one stored message of the room by its row id. */
    public static void deleteMessage(String roomId, int rowId) {
        SQLiteDatabase db = database();
        if (db != null && roomId != null) {
            // Both the row id and the room must match, so a row id from another room deletes
            // nothing.
            db.delete("chatmessage", "_id = ? and conversationid = ?", new String[]{String.valueOf(rowId), roomId});
        }
    }

    /**
     * The room's messages sent at or after sentDate, oldest first, with their read counts; with no
     * date the room's recent messages. Null for a null room or no open database.
     */
    public static Cursor queryMessagesFrom(ContactItem room, String sentDate) {
        if (room == null) {
            return null;
        }
        // The room's groupId is passed as the room id.
        return new ChatTable2(3).getMessagesAfter(room.groupId, sentDate);
    }

    /**
     * Marks the message row whose sending failed. The row id alone names it; the second id is the
     * caller's own reference and is not needed.
     */
    public static void markMessageFailed(int rowId, String id) {
        SQLiteDatabase db = database();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("sendstatus", "F");
            // Only sendstatus changes. A row id with no row updates nothing and raises no error.
            db.update("chatmessage", values, "_id = ?", new String[]{String.valueOf(rowId)});
        }
    }

    /**
     * The sent date of the room's oldest message the server has (local rows still sending or
     * failed do not count), or null when there is none: older messages are asked for before it.
     */
    public static String getEarliestUnsentDate(String roomId) {
        SQLiteDatabase db = database();
        if (db == null || roomId == null) {
            return null;
        }
        String date = null;
        // sendstatus null leaves out both "F" rows and rows still waiting. sentdate is compared as
        // text, so the earliest comes first only while all dates share one fixed-width form.
        Cursor c = db.rawQuery("select sentdate from chatmessage where conversationid = ? and sendstatus is null "
                + "order by sentdate asc limit 1", new String[]{roomId});
        if (c.moveToFirst()) {
            date = c.getString(0);
        }
        c.close();
        return date;
    }

    /**
     * Package-private so Conversation2 can share it. Gives null when no ChatDbHelper instance
     * exists, which is the case every caller checks for.
     */
    static SQLiteDatabase database() {
        ChatDbHelper helper = ChatDbHelper.instance;
        return helper == null ? null : helper.getWritableDatabase();
    }
}

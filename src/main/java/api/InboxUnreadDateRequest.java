/*
 * Asks the server, for the user id in the query, the date of the first unread message in each
 * conversation, keeping only those listed by the contacts given at construction. The constructor
 * seeds unreadDates with one null entry per contact group id. onResponse fills in the entries from
 * the JSON array, then marks messages read in the chatmessage and chatinbox tables of
 * ChatDbHelper.instance. It then tells the callback's owning adapter whether the refresh worked
 * and, if any room was matched, dispatches an updateRead event.
 */
package api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.chat.ChatRoomManager;
import app.chat.UnreadListener;
import app.chat.db.ChatDbHelper;
import app.config.UserSession;
import app.model.ContactItem;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxUnreadDateRequest extends BaseRequest {
	public UnreadDatesCallback callback;
	/**
	 * Keys are contact group ids. A null value means the room is skipped, an empty string means
	 * the whole room is read, and any other value is the cutoff below which messages count as
	 * read.
	 */
	public HashMap<String, String> unreadDates;
	
	public InboxUnreadDateRequest(Context context, String myId, ArrayList<ContactItem> contacts) {
		super(context, BaseRequest.getLegacyHostUrl(context), StringUtils.concat("InboxListInfo?id=", myId), false);
		unreadDates = new HashMap<>();
		for (ContactItem contact: contacts) {
			// Duplicate group ids collapse into one key, so the map can be smaller than the
			// contact list.
			unreadDates.put(contact.groupId, null);
		}
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		// A null response maps to -1, which sends it down the failure path below.
		int statusCode = data != null ? data.first : -1;
		
		int updatedCount = 0;
		if (statusCode == 200) {
			try {
				String body = data.second;
				if (body != null && body.length() > 0) {
					JSONArray inbox = new JSONArray(data.second);
					for (int i = 0; i < inbox.length(); ++i) {
						JSONObject chatroom = inbox.getJSONObject(i);
						String roomId = chatroom.getString("ConversationId");
						if (unreadDates.containsKey(roomId)) {
							// A missing key gives null here.
							String unreadDate = chatroom.optString("UnReadFisrtMessageDate", null);
							// With no date but isRead true, the room becomes fully read. With no
							// date and isRead false or absent, the entry stays null and the room
							// is skipped.
							if (unreadDate == null && chatroom.optBoolean("isRead")) {
								unreadDate = "";
							}
							unreadDates.put(roomId, unreadDate);
							++updatedCount;
							// Stops scanning once the matches reach the number of tracked rooms.
							if (updatedCount >= unreadDates.size()) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// The parse error replaces the transport error. Rooms matched before the failure
				// keep their values and are still written below.
				error = StringUtils.concat("failed to parse chat inbox data: ", e.getMessage());
				Log.e("API_GetInBoxUnReadFirstMessageDateList", error, e);
			}
		}
		
		if (updatedCount > 0) {
			for (Map.Entry<String, String> e: unreadDates.entrySet()) {
				String roomId = e.getKey();
				String unreadDate = e.getValue();
				// messages sent before the first unread one are marked read; an empty date marks the whole room
				SQLiteOpenHelper messageSrc = ChatDbHelper.instance;
				// Entries with no value are left untouched in both tables.
				if (roomId != null && unreadDate != null) {
					if (unreadDate.length() > 0) {
						ContentValues cv = new ContentValues();
						cv.put("isread", Boolean.TRUE);
						String[] args = new String[]{roomId, unreadDate};
						if (messageSrc != null) {
							// Marks read only the rows of this room whose sentdate is below the
							// cutoff. When the helper is null, the write is skipped without an
							// error.
							messageSrc.getWritableDatabase().update("chatmessage", cv, "conversationid = ? and sentdate < ?", args);
						}
					} else {
						ContentValues cv = new ContentValues();
						cv.put("isread", Boolean.TRUE);
						String[] args = new String[]{roomId};
						if (messageSrc != null) {
							messageSrc.getWritableDatabase().update("chatmessage", cv, "conversationid = ?", args);
						}
					}
				}
				// The same rule as for chatmessage is applied to the chatinbox table.
				SQLiteOpenHelper inboxSrc = ChatDbHelper.instance;
				if (roomId != null && unreadDate != null) {
					if (unreadDate.length() > 0) {
						ContentValues cv = new ContentValues();
						cv.put("isread", Boolean.TRUE);
						String[] args = new String[]{roomId, unreadDate};
						if (inboxSrc != null) {
							inboxSrc.getWritableDatabase().update("chatinbox", cv, "conversationid = ? and sentdate < ?", args);
						}
					} else {
						ContentValues cv = new ContentValues();
						cv.put("isread", Boolean.TRUE);
						String[] args = new String[]{roomId};
						if (inboxSrc != null) {
							inboxSrc.getWritableDatabase().update("chatinbox", cv, "conversationid = ?", args);
						}
					}
				}
			}
		}
		
		if (callback != null) {
			Context requestContext = context;
			// A callback that is not an UnreadListener throws ClassCastException here.
			UnreadListener listener = (UnreadListener) callback;
			// Success needs both a 200 status and no parse error.
			if (statusCode == 200 && error == null) {
				ChatRoomManager.onInboxRefreshed(listener.owner.adapter);
			} else {
				// On failure the adapter's refreshing flag is cleared here, because
				// onInboxRefreshed is not called.
				listener.owner.adapter.refreshing = false;
				ChatRoomManager.logApiError(requestContext, UserSession.userId, "API_GetInBoxUnReadFirstMessageDateList " + error);
			}
		}
		
		// Fires even if a parse error came after the first match, and passes that error along.
		if (updatedCount > 0) {
			Bundle eventContent = new Bundle();
			eventContent.putBoolean("updateMessageRead", true);
			ChatRoomManager.dispatchEvent("updateRead", eventContent, error);
		}
	}
	
	/**
	 * Has no methods; onResponse casts the value to UnreadListener.
	 */
	public static interface UnreadDatesCallback {
	}
}

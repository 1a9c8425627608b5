/*
 * Applies read-status updates from the array in element 0. Entries sent by another user are
 * grouped by conversation and passed to Conversation2.markMessagesRead. Entries sent by the
 * current user, or every entry when no user is signed in, are upserted into the read_status table,
 * and their conversation ids are collected. One bundle then reports the collected rooms and a flag
 * for messages marked read; when both are empty, nothing is reported.
 */
package app.event;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import app.chat.db.ChatDbHelper;
import app.config.UserSession;
import app.model.Conversation2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadStatusHandler extends AbstractCallbackDispatcher {
	@Override
	public void onJson(JSONArray json) {
		ArrayList<String> rRoomList = null;
		HashMap<String, ArrayList<String>> rMap= null;
		try {
			if (json.length() > 0) {
				rRoomList = new ArrayList<String>();
				rMap = new HashMap<String, ArrayList<String>>();
				// A missing or non-array element 0 makes all null, so the length call throws and
				// the catch is reached with both collections still empty.
				JSONArray all = json.optJSONArray(0);
				for (int i = 0; i < all.length(); i++) {
					JSONObject info = all.getJSONObject(i);
					String eventId = info.getString("MessageId");
					String conversationId = info.getString("ConversationId");
					String user = info.getString("FromUser");
					String whoReadLatestModifyDate = info.getString("WhoReadLatestModifyDate");
					int readCount = info.getInt("ReadCount");
					String currentUser =UserSession.userId;
					// The sender is compared ignoring case, so "Bob" and "bob" count as the same
					// user.
					if(currentUser!=null && !currentUser.equalsIgnoreCase(user)){
						ArrayList<String> msgList = rMap.get(conversationId);
						if (msgList == null) {
							msgList = new ArrayList<String>();
							rMap.put(conversationId, msgList);
						}
						msgList.add(eventId);
					}else {
						String tablename ="read_status";
						SQLiteOpenHelper dbhelper = ChatDbHelper.instance;
						if (conversationId != null && eventId !=null ) {
							ContentValues values = new ContentValues();
							values.put("r_fromuser", user);
							values.put("whoreadlatestmodifydate", whoReadLatestModifyDate);
							values.put("readcount",readCount );
							String[] selectionArgs = new String[] {conversationId,eventId};
							// The row is updated first and inserted with its key columns only when
							// no row matched; without a ChatDbHelper instance neither runs, but
							// the room is still recorded.
							int row = dbhelper != null ? dbhelper.getWritableDatabase().update(tablename, values, "r_conversationid = ? and r_messageid = ?", selectionArgs) : 0;
			                    if (row <= 0) {
			                        values.put("r_conversationid", conversationId);
			                        values.put("r_messageid", eventId);
			                        if (dbhelper != null) {
			                            dbhelper.getWritableDatabase().insert(tablename, null, values);
			                        }
			                    }
						}
							// The contains check keeps each room once: three entries for room A
							// add "A" once.
							if(rRoomList.size() == 0 || !rRoomList.contains(conversationId)){
								rRoomList.add(conversationId);
							}
					}
				}
				if (rMap.size() > 0) {
					Iterator<Entry<String, ArrayList<String>>> itor = rMap.entrySet().iterator();
					while (itor.hasNext()) {
						Entry<String, ArrayList<String>> entry = itor.next();
						// Messages are marked read one conversation at a time, after all entries
						// are grouped.
						Conversation2.markMessagesRead(entry.getKey(), entry.getValue(), true);
					}
				}
			}
		} catch (Exception e) {
			// Keep whatever was collected before the failure
		}
		boolean hasStatus = (rRoomList != null && rRoomList.size() > 0);
		boolean hasMessages = (rMap != null && rMap.size() > 0);
		// The ChatRoomID list and the updateMessageRead flag travel in one bundle, so a listener
		// may receive either or both.
		if (hasStatus || hasMessages) {
			Bundle data = new Bundle();
			if (hasStatus) {
				data.putStringArrayList("ChatRoomID", rRoomList);
			}
			if (hasMessages) {
				data.putBoolean("updateMessageRead", true);
			}
			onSuccess(data, null);
		}
	}
}

/*
 * Fetches read receipts and writes each into the read_status table, updating the existing row for
 * a room and message or inserting a new one. It then dispatches updateRead with the distinct room
 * ids seen. The two constructors build different request paths but both keep a conversation id.
 */
package api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import app.chat.ChatRoomManager;
import app.chat.db.ChatDbHelper;
import util.Joiner;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadStatusRequest extends BaseRequest {
	public String conversationId;

	public ReadStatusRequest(Context context, String conversationId, String roomValue, String lastMessageValue) {
        // A non-empty lastMessageValue adds a segment. For example, "r1" and "m9" give
        // readstatus/roomId/r1/m9, while "r1" and "" give readstatus/roomId/r1. A null
        // lastMessageValue throws NullPointerException.
        super(context, BaseRequest.getApiHostUrl(context),
                lastMessageValue.length() > 0 ? Joiner.join("readstatus/roomId/", roomValue, "/", lastMessageValue) : StringUtils.concat("readstatus/roomId/", roomValue), false);
		this.conversationId = conversationId;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = data != null ? data.first : -1;
		ArrayList<String> roomIds = null;
		
		if (statusCode == 200) {
			roomIds = new ArrayList<>();
			try {
				JSONArray receipts = new JSONArray(data.second);
				for (int i = 0; i < receipts.length(); ++i) {
					JSONObject receipt = receipts.getJSONObject(i);
					String messageId = receipt.getString("MessageId");
					String roomId = receipt.getString("ConversationId");
					String doneBy = receipt.getString("FromUser");
					String doneAt = receipt.getString("WhoReadLatestModifyDate");
					int count = receipt.getInt("ReadCount");


					SQLiteOpenHelper src = ChatDbHelper.instance;
					if (roomId != null && messageId != null) {
						ContentValues cv = new ContentValues();
						cv.put("r_fromuser", doneBy);
						cv.put("whoreadlatestmodifydate", doneAt);
						cv.put("readcount", count);
						String[] args = new String[]{roomId, messageId};
						// Tries an update first; zero rows, or a null helper, falls through to the
						// insert.
						int rows = src == null ? 0 : src.getWritableDatabase().update("read_status", cv, "r_conversationid = ? and r_messageid = ?", args);
						if (rows <= 0) {
							// The key columns are added only for the insert, since the update
							// matches on them.
							cv.put("r_conversationid", roomId);
							cv.put("r_messageid", messageId);
							if (src != null) {
								src.getWritableDatabase().insert("read_status", null, cv);
							}
						}
					}
                    // The first room is always added and later ones only if not yet listed, so the
                    // list holds each room once in first-seen order.
                    if (i == 0 || !roomIds.contains(roomId)) {
						roomIds.add(roomId);
					}
				}
			} catch (JSONException e) {
			}
		}
		
		if (statusCode == 200 && roomIds != null && roomIds.size() > 0) {
			Bundle eventContent = new Bundle();
			eventContent.putStringArrayList("ChatRoomID", roomIds);
			ChatRoomManager.dispatchEvent("updateRead", eventContent, null);
		}
	}
	
	/**
	 * Builds readstatus/roomId/jsonNumber/jsonName/type. roomValue is not part of the path and
	 * only sets conversationId.
	 */
	public ReadStatusRequest(Context context, String roomValue, String jsonNumber, String jsonName, String type){
		super(context, BaseRequest.getApiHostUrl(context), "readstatus/roomId/"+jsonNumber+"/"+jsonName+"/"+type, false);
		this.conversationId = roomValue;
	}

}

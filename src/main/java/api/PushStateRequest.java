/*
 * Fetches each room's notify and block state for a user and replaces the whole push_state table
 * with the result. The replacement happens only when a 200 response parses fully into at least one
 * entry. Only then is fillMessageContainer dispatched.
 */
package api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import app.chat.ChatRoomManager;
import app.chat.db.ChatDbHelper;
import app.model.BlockedUsers;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushStateRequest extends BaseRequest {
	
	public PushStateRequest(Context context, String userId) {
		super(context, BaseRequest.getApiHostUrl(context), StringUtils.concat("pushstate/userId/", userId), false);
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = data != null ? data.first : -1;
		// Stays null unless the status is 200, which keeps the final check false.
		ArrayList<BlockedUsers> items = null;
		
		if (statusCode == 200) {
			items = new ArrayList<>();
			try {
				JSONArray states = new JSONArray(data.second);
				for (int i = 0; i < states.length(); i++) {
					JSONObject state = states.getJSONObject(i);
					String roomId = state.getString("RoomId");
					String pushstate = state.getString("Notify");
					String blockbyme = state.getString("BlockByMe");
					String blockbyother = state.getString("BlockByOthers");
					JSONArray blockbyme_members = state.getJSONArray("ConversationMemberInfo");
					BlockedUsers item = new BlockedUsers(roomId, pushstate, blockbyme, blockbyother, blockbyme_members);
					items.add(item);
				}
			} catch (JSONException e) {
				items.clear();
			}
			
			SQLiteOpenHelper blocksrc = ChatDbHelper.instance;

			int resultSize = items.size();
			// An empty or failed result leaves the existing rows in place.
			if (resultSize > 0) {
				if (blocksrc != null) {
					SQLiteDatabase db = blocksrc.getWritableDatabase();
					// The old rows are deleted outside the insert transaction, so a crash between
					// the two leaves the table empty.
					db.delete("push_state", null, null);
				}
				ContentValues[] pushstates = new ContentValues[items.size()];
				for (int i = 0; i < items.size(); ++i) {
					ContentValues cv = new ContentValues();
					BlockedUsers item = items.get(i);
					cv.put("p_conversationid", item.roomId);
					cv.put("pushstate", item.roomName);
					cv.put("blockbyme", item.creator);
					cv.put("blockbyothers", item.createdAt);
					cv.put("blockbyme_members", item.blockedUserIds);
					pushstates[i] = cv;
				}

				if (blocksrc != null) {
					SQLiteDatabase db = blocksrc.getWritableDatabase();
					db.beginTransaction();
					try {
						for (ContentValues cv : pushstates) {
							if (cv == null) {
								continue;
							}
							// The first failed insert stops the loop. The transaction is still
							// marked successful, so rows inserted before it stay.
							if (db.insert("push_state", null, cv) < 0) {
								break;
							}
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
		}
		
		// Dispatches only when a parsed list with entries was written, or attempted when the
		// helper is null.
		if (statusCode == 200 && items != null && items.size() > 0) {
			ChatRoomManager.dispatchEvent("fillMessageContainer", null, null);
		}
	}
}

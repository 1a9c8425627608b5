/*
 * Loads earlier messages of one room starting from sentDateFrom, inserts them through
 * Conversation2.insertMessages, and always dispatches getPreviousMessage. The event carries the
 * room id and the number of messages inserted.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import app.chat.ChatRoomManager;
import app.model.Conversation2;
import app.util.StringUtils;

import org.json.JSONArray;

public class OldMessagesRequest extends BaseRequest {
	public String roomId, sentDateFrom;
	
	public OldMessagesRequest(Context context, String userId, String roomId, String sentDateFrom) {
		super(context, BaseRequest.getLegacyHostUrl(context), String.format("MessageLite/%s/%s/%s", userId, roomId, sentDateFrom), false);
		this.roomId = roomId;
		this.sentDateFrom = sentDateFrom;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		Bundle eventContent = null;
		int statusCode = data != null ? data.first : -1;
		if (statusCode == 200) {
			try {
				int messageCount;
				// An empty body reports zero messages and leaves out the MessageSentDateFrom key.
				if (data.second.isEmpty()) {
					eventContent = new Bundle();
					eventContent.putString("ChatRoomID", roomId);
					eventContent.putInt("MessageCount", 0);
				} else {
					JSONArray messages = new JSONArray(data.second);
					// The count is whatever insertMessages returns, not the array length.
					messageCount = Conversation2.insertMessages(messages);

					eventContent = new Bundle();
					eventContent.putString("ChatRoomID", roomId);
					eventContent.putInt("MessageCount", messageCount);
					eventContent.putString("MessageSentDateFrom", sentDateFrom);
				}
			} catch (Exception e) {
				error = StringUtils.concat("failed to parse message data: ", e.getMessage());
				Log.e("API_GetOldMessages", error);
			}
		}
		// eventContent is null when the status is not 200 or parsing failed.
		ChatRoomManager.dispatchEvent("getPreviousMessage", eventContent, error);
	}
}

/*
 * Fetches messages newer than the given date for one user and passes them, together with the
 * server's deleteFlag and the includeDeleted choice, to Conversation2.importMessages. It then
 * reports to the optional callback and always dispatches fillMessageContainer with the final
 * error.
 */
package api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.chat.ChatRoomManager;
import app.model.Conversation2;
import util.Joiner;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListRequest extends BaseRequest {
	public MessageListCallback callback;
	public boolean includeDeleted;

	public MessageListRequest(Context context, String myId, String fromDate, boolean includeDeleted) {
		super(context, BaseRequest.getLegacyHostUrl(context), Joiner.join("MessageLite/", myId, "?newestDate=", fromDate), false);
		this.includeDeleted = includeDeleted;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = data != null ? data.first : -1;
		boolean needReconnect = false;
		if (statusCode == 200) {
			try {
				// An empty body imports nothing, leaves needReconnect false and keeps error as it
				// was.
				if (!data.second.isEmpty()) {
					JSONObject json = new JSONObject(data.second);
					// Only the exact string "true" sets the flag. A missing key throws and becomes
					// a parse error.
					needReconnect = "true".equals(json.getString("deleteFlag"));
					JSONArray messages = json.getJSONArray("message");
					Conversation2.importMessages(messages, needReconnect, includeDeleted);
				}
			} catch (Exception e) {
				// If parsing fails after deleteFlag was read, needReconnect may already be true.
				error = StringUtils.concat("failed to parse message data: ", e.getMessage());
				Log.e("API_GetNewMessages", error);
			}
		}

		if (callback != null) {
			// needReconnect is what the callback receives as its finished argument.
			callback.onMessageListResult(context, statusCode, error, needReconnect);
		}

		// Dispatched on every outcome, including non-200 status and parse failure.
		ChatRoomManager.dispatchEvent("fillMessageContainer", null, error);
	}

	public static interface MessageListCallback {
		void onMessageListResult(Context context, int statusCode, String errorMessage, boolean finished);
	}
}

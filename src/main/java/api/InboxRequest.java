/*
 * Sends a GET for InboxList on the older chat host, with the user id in the query. The reply's
 * JSON array goes to Conversation2.importConversations. The listener is then told, and
 * "fillMessageContainer" is dispatched so the message list can refill.
 */
package api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.chat.ChatRoomManager;
import app.model.Conversation2;
import app.model.KeyValuePair;
import app.util.StringUtils;

import org.json.JSONArray;

/**
 * Loads the user's whole inbox (every room with its members and messages) and replaces the
 * stored one with it; used when nothing has been stored yet.
 */
public class InboxRequest extends BaseRequest {
	public InboxCallback listener;

	public InboxRequest(Context context, String myId) {
		super(context, BaseRequest.getLegacyHostUrl(context), StringUtils.concat("InboxList?id=", myId), false);
	}

	public void execute(String progressMessage, ArrayList<KeyValuePair> headers) {
		sendRequest(progressMessage, headers);
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = statusOf(data);
		// A 200 reply always comes with a null error from errorOf, so only the status is checked.
		if (statusCode == 200) {
			try {
				Conversation2.importConversations(new JSONArray(data.second));
			} catch (Exception e) {
				// A body that is not a JSON array ends here, and no import takes place.
				error = StringUtils.concat("failed to parse inbox data: ", e.getMessage());
				Log.e("API_GetInbox", error);
			}
		}
		if (listener != null) {
			listener.onInboxResult(context, statusCode, error);
		}
		// The event carries no bundle; a null error means the inbox was loaded.
		ChatRoomManager.dispatchEvent("fillMessageContainer", null, error);
	}

	public static interface InboxCallback {
		void onInboxResult(Context context, int statusCode, String errorMessage);
	}
}

/*
 * Opens a one-to-one chat. sendOpenSingleChat posts the target and the current user's id and name,
 * with the connection and user ids as headers. onResponse saves the returned room through
 * Conversation2.saveConversation and reports the conversation id to the callback and to the
 * openSingleChatWindow event.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.chat.ChatRoomManager;
import app.model.Conversation2;
import app.model.KeyValuePair;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenSingleChatRequest extends BaseRequest {
	public String connectionId, userId, userName, targetUserId, targetName;
	public OpenSingleChatCallback callback;
	/**
	 * Optional; not set by the constructor. It must be assigned before the response arrives to
	 * take effect.
	 */
	public String extraUserId;

	public OpenSingleChatRequest(Context context, String connectionId, String userId, String userName, String targetUserId, String targetName) {
		super(context, BaseRequest.getApiHostUrl(context), "v3/v3_OpenSingleChat", false);
		this.connectionId = connectionId;
		this.userId = userId;
		this.userName = userName;
		this.targetUserId = targetUserId;
		this.targetName = targetName;
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		Bundle chatRoomId = null;
		int statusCode = data != null ? data.first : -1;
		if (statusCode == 200) {
			try {
				JSONObject json = new JSONObject(data.second);
				JSONArray chatroom = new JSONArray();
				chatroom.put(json.getString("RoomId"));
				chatroom.put(json.getJSONArray("Members"));
				// When set, the id becomes a third array element after room id and members.
				// Otherwise the array has two.
				if (extraUserId != null) {
					chatroom.put(extraUserId);
				}
				// A missing CreateDate throws, so chatRoomId stays null and the parse error is
				// reported.
				String conversationId = Conversation2.saveConversation(chatroom, json.getString("CreateDate"));
				
				chatRoomId = new Bundle();
				chatRoomId.putString("ChatRoomID", conversationId);
			} catch (Exception e) {
				error = StringUtils.concat("failed to parse data: ", e.getMessage());
				Log.e("API_OpenSingleChat", error);
			}
		}
		
		// The callback runs before the event and gets the same bundle and error.
		if (callback != null) {
			callback.onOpenSingleChatResult(statusCode, chatRoomId, error);
		}
		
		ChatRoomManager.dispatchEvent("openSingleChatWindow", chatRoomId, error);
	}
	
	public void sendOpenSingleChat() {
		ArrayList<KeyValuePair> headers = new ArrayList<>();
		headers.add(new KeyValuePair("ConnectionId", connectionId));
		headers.add(new KeyValuePair("UserId", userId));
		ArrayList<Pair<String, Object>> form = new ArrayList<>();
		form.add(new Pair<String, Object>("targetUserId", targetUserId));
		form.add(new Pair<String, Object>("targetName", targetName));
		form.add(new Pair<String, Object>("userId", userId));
		form.add(new Pair<String, Object>("userName", userName));
		// The form keys start lower case, and headers carry ConnectionId and UserId.
		send(form, null, headers);
	}
	
	public static interface OpenSingleChatCallback {
		void onOpenSingleChatResult(int statusCode, Bundle eventContent, String errorMessage);
	}
}

/*
 * Opens a group chat with a list of members. sendOpenGroupChat posts the user id and the members,
 * with the connection and user ids as headers. onResponse saves the returned room id and members
 * through Conversation2.saveConversation, then reports the conversation id to the callback and to
 * the openGroupChatWindow event.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.addressbook.ui.JsonArrayUtil;
import app.addressbook.ui.NamedJsonPairUtil;
import app.chat.ChatRoomManager;
import app.model.Conversation2;
import app.model.KeyValuePair;
import app.model.Member;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenGroupChatRequest extends BaseRequest {
	public String connectionId, userId;
	public ArrayList<Member> members;
	public OpenGroupChatCallback callback;

	public OpenGroupChatRequest(Context context, String connectionId, String userId, ArrayList<Member> members) {
		super(context, BaseRequest.getApiHostUrl(context), "v3/OpenGroupChat", false);
		this.connectionId = connectionId;
		this.userId = userId;
		this.members = members;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		Bundle chatRoomId = null;
		int statusCode = data != null ? data.first : -1;
		if (statusCode == 200) {
			try {
				// The positional array holds just room id then members. Any missing key, including
				// CreateDate, throws and leaves chatRoomId null.
				JSONObject json = new JSONObject(data.second);
				JSONArray chatroom = new JSONArray();
				chatroom.put(json.getString("RoomId"));
				chatroom.put(json.getJSONArray("Members"));
				String conversationId = Conversation2.saveConversation(chatroom, json.getString("CreateDate"));
				chatRoomId = new Bundle();
				chatRoomId.putString("ChatRoomID", conversationId);
			} catch (Exception e) {
				error = StringUtils.concat("failed to parse data: ", e.getMessage());
				Log.e("API_OpenGroupChat", error);
			}
		}
		
		// The callback runs before the event and gets the same bundle and error.
		if (callback != null) {
			callback.onOpenGroupChatResult(statusCode, chatRoomId, error);
		}
		
		ChatRoomManager.dispatchEvent("openGroupChatWindow", chatRoomId, error);
	}

	public void sendOpenGroupChat() {
		ArrayList<KeyValuePair> headers = new ArrayList<>();
		headers.add(new KeyValuePair("ConnectionId", connectionId));
		headers.add(new KeyValuePair("UserId", userId));
		ArrayList<Pair<String, Object>> params = new ArrayList<>();
		// params starts empty, so the userId pair handed here is the only field given before the
		// members. The keys here are lower case, unlike the department request.
		JSONArray jsonArr = JsonArrayUtil.collectPair(params, new Pair<String, Object>("userId", userId));
		// A null members list throws NullPointerException here.
		for (Member member: members) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("Name", member.name);
				jsonObj.put("UserId", member.userId);
				// A member is appended only when both puts succeed.
				jsonArr.put(jsonObj);
			} catch (JSONException e) {
			}
		}
		// The array goes into the form under "members".
		NamedJsonPairUtil.addNamedArray("members", jsonArr, params);
		send(params, null, headers);
	}
	
	public static interface OpenGroupChatCallback {
		void onOpenGroupChatResult(int statusCode, Bundle eventContent, String errorMessage);
	}
}

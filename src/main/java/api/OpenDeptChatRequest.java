/*
 * Opens a department chat room. sendOpenDeptChat posts the user, room, description and member
 * list, using the connection and user ids as headers. onResponse stores the returned room through
 * Conversation2.saveConversation and hands the resulting conversation id to the callback and to
 * the openGroupChatWindow event. The fields set in the constructor are read only when
 * sendOpenDeptChat runs, so changing them before that call changes the request.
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

public class OpenDeptChatRequest extends BaseRequest {
	public String connectionId, userId, userName, roomId, description;
	public ArrayList<Member> members;
	public OpenDeptChatCallback callback;
	
	public OpenDeptChatRequest(Context context, String connectionId, String userId, String userName, String roomId, String description, ArrayList<Member> members) {
		super(context, BaseRequest.getApiHostUrl(context), "v5/AddressBook/OpenDeptChat", false);
		this.connectionId = connectionId;
		this.userId = userId;
		this.userName = userName;
		this.roomId = roomId;
		this.description = description;
		this.members = members;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		Bundle eventContent = null;
		int statusCode = data != null ? data.first : -1;
		if (statusCode == 200) {
			try {
				// Builds a positional array: room id, members array, room type, description. Any
				// missing key throws, so eventContent stays null.
				JSONObject json = new JSONObject(data.second);
				JSONArray chatroom = new JSONArray();
				chatroom.put(json.getString("RoomId"));
				chatroom.put(json.getJSONArray("Members"));
				chatroom.put(json.getString("RoomType"));
				chatroom.put(json.getString("Description"));
				// CreateDate goes separately from the array. The returned conversation id, not
				// RoomId, is what gets reported.
				String conversationId = Conversation2.saveConversation(chatroom, json.getString("CreateDate"));
				eventContent = new Bundle();
				eventContent.putString("ChatRoomID", conversationId);
			} catch (Exception e) {
				error = StringUtils.concat("failed to parse data: ", e.getMessage());
				Log.e("API_OpenGroupChat", error);
			}
		}
		
		if (callback != null) {
			// The callback runs before the event and gets the same bundle and error.
			callback.onOpenDeptChatResult(statusCode, eventContent, error);
		}
		
		ChatRoomManager.dispatchEvent("openGroupChatWindow", eventContent, error);
	}
	
	public void sendOpenDeptChat() {
		ArrayList<KeyValuePair> headers = new ArrayList<>();
		headers.add(new KeyValuePair("ConnectionId", connectionId));
		headers.add(new KeyValuePair("UserId", userId));
		ArrayList<Pair<String, Object>> params = new ArrayList<>();
		params.add(new Pair<String, Object>("UserId", userId));
		params.add(new Pair<String, Object>("UserName", userName));
		params.add(new Pair<String, Object>("RoomId", roomId));
		// Each member object below is appended to the array returned here.
		JSONArray jsonArr = JsonArrayUtil.collectPair(params, new Pair<String, Object>("Description", description));
		// A null members list throws NullPointerException here.
		for (Member member: members) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("Name", member.name);
				jsonObj.put("UserId", member.userId);
				// Only added after both puts succeed, so a member whose put throws is left out
				// without an error.
				jsonArr.put(jsonObj);
			} catch (JSONException e) {
			}
		}
		// The collected array is added to the form under "Members".
		NamedJsonPairUtil.addNamedArray("Members", jsonArr, params);
		// Headers carry ConnectionId and UserId.
		send(params, null, headers);
	}
	
	public static interface OpenDeptChatCallback {
		void onOpenDeptChatResult(int statusCode, Bundle eventContent, String errorMessage);
	}
}

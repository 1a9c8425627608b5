/*
 * Builds the whole DeleteChatRoom body from its own fields and sends it with ConnectionId and
 * UserId headers and no progress message. The body holds the room id as ConversationId, the user
 * details, the members as [{Name,UserId}], the room type and the description. Only the reply's
 * status decides success; the listener hears first, then dispatchRoomRemoved follows.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import app.model.KeyValuePair;
import app.model.Member;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deletes a room from the user's inbox on the server; the listener gets the room id and removes
 * it here.
 */
public class MessageDeleteRequest extends BaseRequest {
	public String connectionId, roomId, userId, userName, groupName, roomType, description;
	public ArrayList<Member> members;
	public boolean canChat;
	public DeleteListener listener;
	/** Put before the error text the listener gets. */
	public int errorResId;

	public MessageDeleteRequest(Context context, String connectionId, String roomId, String userId, String userName,
			String groupName, ArrayList<Member> members, boolean canChat, String roomType, String description) {
		super(context, BaseRequest.getApiHostUrl(context), "v3/DeleteChatRoom", false);
		this.connectionId = connectionId;
		this.roomId = roomId;
		this.userId = userId;
		this.userName = userName;
		this.groupName = groupName;
		this.members = members;
		this.canChat = canChat;
		this.roomType = roomType;
		this.description = description;
	}

	public void submit() {
		ArrayList<Pair<String, Object>> body = new ArrayList<>();
		body.add(new Pair<String, Object>("ConversationId", roomId));
		body.add(new Pair<String, Object>("UserId", userId));
		body.add(new Pair<String, Object>("UserName", userName));
		body.add(new Pair<String, Object>("GroupName", groupName));
		body.add(new Pair<String, Object>("CanChat", canChat));
		JSONArray list = new JSONArray();
		// members must not be null; an empty list sends an empty array.
		for (Member member : members) {
			try {
				// A member whose object could not be built is left out, so the array sent may be
				// shorter than members.
				list.put(new JSONObject().put("Name", member.name).put("UserId", member.userId));
			} catch (Exception e) {
				// names and ids are plain strings
			}
		}
		body.add(new Pair<String, Object>("Members", list));
		body.add(new Pair<String, Object>("RoomType", roomType));
		body.add(new Pair<String, Object>("Description", description));
		ArrayList<KeyValuePair> headers = new ArrayList<>();
		headers.add(new KeyValuePair("ConnectionId", connectionId));
		headers.add(new KeyValuePair("UserId", userId));
		// With a null progress message and showProgress false, no dialog appears.
		send(body, null, headers);
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = statusOf(data);
		// Success needs a null error and exactly 200; a 204 reply gives null.
		Bundle result = error == null && statusCode == 200 ? roomResult(roomId) : null;
		if (listener != null) {
			listener.onDeleteResult(statusCode, result, prefixError(errorResId, error));
		}
		if (result != null) {
			dispatchRoomRemoved(roomId);
		}
	}

	public static interface DeleteListener {
		void onDeleteResult(int statusCode, Bundle result, String error);
	}
}

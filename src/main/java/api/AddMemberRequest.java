/*
 * Posts a caller-built body to v3/AddMember on the chat API host. On a 200 reply it packs RoomId,
 * Members and RoomType into a three-element JSONArray, which Conversation2.saveConversation stores
 * along with any CreateDate. The returned id goes to the callback and to the "openGroupChatWindow"
 * event; that event is sent whether or not the call worked.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.ChatRoomManager;
import app.model.KeyValuePair;
import app.model.Member;
import app.model.Conversation2;
import app.util.StringUtils;

/**
 * Invites members into an existing room (windowId). The caller builds the body; the reply's room
 * and members are stored here, and the callback gets the room id under "ChatRoomID".
 */
public class AddMemberRequest extends BaseRequest {
	public String connectionId, windowId, userId, groupName, roomType;
	public ArrayList<Member> origMembers, membersToBeInvited;
	public Callback callback;
	/** Put before the error text the callback gets. */
	public int errorMessageId;

	public AddMemberRequest(Context context, String connectionId, String windowId, String userId, String groupName,
			ArrayList<Member> origMembers, ArrayList<Member> membersToBeInvited, String roomType) {
		// false: no progress dialog while the call runs.
		super(context, BaseRequest.getApiHostUrl(context), "v3/AddMember", false);
		this.connectionId = connectionId;
		this.windowId = windowId;
		this.userId = userId;
		this.groupName = groupName;
		this.origMembers = origMembers;
		this.membersToBeInvited = membersToBeInvited;
		this.roomType = roomType;
	}

	public void post(ArrayList<? extends Pair<String, ?>> params, String progressMessage, ArrayList<KeyValuePair> headers) {
		send(params, progressMessage, headers);
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		// -1 marks a call that got no reply at all.
		int statusCode = data != null ? data.first : -1;
		Bundle result = null;
		if (error == null && statusCode == 200) {
			try {
				JSONObject json = new JSONObject(data.second);
				// Built in the order id, members, type for saveConversation.
				JSONArray room = new JSONArray();
				room.put(json.getString("RoomId"));
				room.put(json.getJSONArray("Members"));
				// When the reply has no RoomType, the type given at construction is used, or "" if
				// that was null.
				room.put(json.optString("RoomType", roomType == null ? "" : roomType));
				result = new Bundle();
				result.putString("ChatRoomID", Conversation2.saveConversation(room, json.optString("CreateDate", null)));
			} catch (Exception e) {
				// A body that is not JSON, or that lacks RoomId or Members, becomes the error text
				// the callback and the event receive.
				error = StringUtils.concat("failed to parse data: ", e.getMessage());
				Log.e("API_AddMember", error);
			}
		}
		// The prefix is added only on failure and only when a message id was set.
		if (error != null && errorMessageId != 0) {
			error = StringUtils.concat(context.getString(errorMessageId), "\n", error);
		}
		if (callback != null) {
			callback.onAddMemberResult(statusCode, result, error);
		}
		// Sent after the callback, with a null result whenever the call failed.
		ChatRoomManager.dispatchEvent("openGroupChatWindow", result, error);
	}

	/**
	 * The empty default body lets an implementer leave the method out.
	 */
	public interface Callback {
		/** Gets the room id under "ChatRoomID", or null with the error text. */
		default void onAddMemberResult(int statusCode, Bundle result, String error) {
		}
	}
}

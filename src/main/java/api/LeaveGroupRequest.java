package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import app.chat.ChatRoomManager;

import app.model.KeyValuePair;
import app.model.Member;
import app.util.StringUtils;

/**
 * Takes the user out of a group room on the server; the listener gets the room id and removes it
 * here. The caller builds the body.
 */
public class LeaveGroupRequest extends BaseRequest {
	public String connectionId, windowId, userId, userName, groupName, roomType;
	public ArrayList<Member> members;
	public LeaveListener listener;
	/** Put before the error text the listener gets. */
	public int errorResId;

	public LeaveGroupRequest(Context context, String connectionId, String windowId, String userId, String userName,
			String groupName, ArrayList<Member> members, String roomType) {
		super(context, BaseRequest.getApiHostUrl(context), "v3/LeaveGroup", false);
		this.connectionId = connectionId;
		this.windowId = windowId;
		this.userId = userId;
		this.userName = userName;
		this.groupName = groupName;
		this.members = members;
		this.roomType = roomType;
	}

	public void submit(ArrayList<? extends Pair<String, ?>> params, String progressMessage, ArrayList<KeyValuePair> headers) {
		send(params, progressMessage, headers);
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = data != null ? data.first : -1;
		Bundle result = null;
		if (error == null && statusCode == 200) {
			result = new Bundle();
			result.putString("ChatRoomID", windowId);
		}
		if (error != null && errorResId != 0) {
			error = StringUtils.concat(context.getString(errorResId), "\n", error);
		}
		if (listener != null) {
			listener.onLeaveResult(statusCode, result, error);
		}
		// The room list follows; no messages were bulk-deleted in an open window.
		if (result != null) {
			Bundle event = new Bundle();
			event.putString("ChatRoomID", windowId);
			event.putBoolean("deleteflag", false);
			ChatRoomManager.dispatchEvent("deleteResult", event, null);
		}
	}

	public static interface LeaveListener {
		void onLeaveResult(int statusCode, Bundle result, String error);
	}
}

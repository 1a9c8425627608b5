/*
 * Posts the caller's body to v3/LeaveGroup and judges only the reply's status, never its body. On
 * success the listener gets windowId as the room id, and dispatchRoomRemoved then sends
 * "deleteResult" with deleteflag false.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import app.model.KeyValuePair;
import app.model.Member;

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
		int statusCode = statusOf(data);
		// Success needs a null error and exactly 200; for example, a 204 reply gives a null result
		// with a null error.
		Bundle result = error == null && statusCode == 200 ? roomResult(windowId) : null;
		if (listener != null) {
			listener.onLeaveResult(statusCode, result, prefixError(errorResId, error));
		}
		// Runs after the listener, and only on success; a failure dispatches nothing.
		if (result != null) {
			dispatchRoomRemoved(windowId);
		}
	}

	public static interface LeaveListener {
		void onLeaveResult(int statusCode, Bundle result, String error);
	}
}

/*
 * Handles the reply to a v3/PurgeMessage call whose body the caller sends through the inherited
 * send. Unlike the other room requests, it always builds a result bundle and reports through the
 * "deleteResult" event rather than a listener call. deleteflag is true only for a 200 reply with
 * no error.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;

import app.chat.ChatRoomManager;
import app.model.Conversation2;
import app.model.Member;

/**
 * Clears the room's messages for the user on the server, and then here. Success and failure are
 * both dispatched as "deleteResult" (ChatRoomID, deleteflag); a failure is also shown.
 */
public class MessagePurgeRequest extends BaseRequest {
	public String connectionId, conversationId, userId, userName, groupName, roomType, description;
	public ArrayList<Member> members;
	public boolean canChat;
	public PurgeListener listener;
	/** Put before the error text that is shown. */
	public int errorMessageResId;

	public MessagePurgeRequest(Context context, String connectionId, String conversationId, String userId, String userName,
			String groupName, ArrayList<Member> members, boolean canChat, String roomType, String description) {
		super(context, BaseRequest.getApiHostUrl(context), "v3/PurgeMessage", false);
		this.connectionId = connectionId;
		this.conversationId = conversationId;
		this.userId = userId;
		this.userName = userName;
		this.groupName = groupName;
		this.members = members;
		this.canChat = canChat;
		this.roomType = roomType;
		this.description = description;
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = statusOf(data);
		// Built in every case, so receivers always get the room id.
		Bundle result = roomResult(conversationId);
		result.putBoolean("deleteflag", error == null && statusCode == 200);
		if (result.getBoolean("deleteflag")) {
			// Local messages are cleared only after the server has confirmed the purge.
			Conversation2.deleteMessages(conversationId);
		} else if (error != null) {
			error = prefixError(errorMessageResId, error);
			Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		}
		// On failure, error here is already the prefixed text that was shown.
		ChatRoomManager.dispatchEvent("deleteResult", result, error);
	}

	/** Marks who asked; the outcome goes out as the "deleteResult" event. */
	public static interface PurgeListener {
	}
}

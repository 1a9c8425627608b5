/*
 * Posts to pushstate/roomId/ plus the room id on the chat API host, building a UserId, Notify and
 * optional RoomType body when the caller gives none. On a 200 reply, Conversation2.setPushState
 * records enabled before the listener hears, so the stored state follows the server and not the
 * request.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import app.model.Conversation2;
import app.model.KeyValuePair;
import app.util.StringUtils;

/**
 * Turns the room's push notifications on or off for the user; group rooms also send their type.
 * The new state is stored once the server has it.
 */
public class PushToggleRequest extends BaseRequest {
	public String roomId, userId, roomType;
	public boolean enabled;
	public PushToggleListener listener;
	/** Put before the error text the listener gets. */
	public int errorResId;

	public PushToggleRequest(Context context, String roomId, String userId, boolean enabled) {
		// A null roomType means no RoomType field is sent.
		this(context, roomId, userId, enabled, null);
	}

	public PushToggleRequest(Context context, String roomId, String userId, boolean enabled, String roomType) {
		super(context, BaseRequest.getApiHostUrl(context), StringUtils.concat("pushstate/roomId/", roomId), false);
		this.roomId = roomId;
		this.userId = userId;
		this.enabled = enabled;
		this.roomType = roomType;
	}

	/** Sends params, or the user, the state ("Y" on, "N" off) and any room type when null. */
	public void execute(ArrayList<? extends Pair<String, ?>> params, String progressMessage, ArrayList<KeyValuePair> headers) {
		if (params == null) {
			ArrayList<Pair<String, Object>> body = new ArrayList<>();
			body.add(new Pair<String, Object>("UserId", userId));
			// Notify is sent as text; for example, enabled false sends "N".
			body.add(new Pair<String, Object>("Notify", enabled ? "Y" : "N"));
			if (roomType != null) {
				body.add(new Pair<String, Object>("RoomType", roomType));
			}
			params = body;
		}
		send(params, progressMessage, headers);
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = statusOf(data);
		Bundle result = null;
		if (error == null && statusCode == 200) {
			// Stored only after the server confirms; a failed call leaves the local state as it
			// was.
			Conversation2.setPushState(roomId, enabled);
			result = roomResult(roomId);
		}
		if (listener != null) {
			listener.onPushToggleResult(statusCode, result, prefixError(errorResId, error));
		}
	}

	public static interface PushToggleListener {
		void onPushToggleResult(int statusCode, Bundle result, String error);
	}
}

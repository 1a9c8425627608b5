/*
 * Posts to v3/BlockChat, building a RoomId/UserId/Block body when the caller passes none. On a 200
 * reply the returned flags are stored through Conversation2.saveBlockStatus as one BlockedUsers
 * entry for this room. The listener then gets the status, a room-id bundle or null, and the error
 * text prefixed with errorResId's string.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import app.model.BlockedUsers;
import app.model.Conversation2;
import app.model.KeyValuePair;
import app.util.StringUtils;

import org.json.JSONObject;

/**
 * Blocks (block true) or unblocks a one-to-one room for the user. The server answers with the
 * room's block state {"RoomId","BlockByMe","BlockByOthers","ConversationMemberInfo"}, which is
 * stored; the listener gets the room id.
 */
public class BlockChatRequest extends BaseRequest {
	public String roomId, userId;
	public boolean block;
	public BlockChatListener listener;
	/** Put before the error text the listener gets. */
	public int errorResId;

	public BlockChatRequest(Context context, String roomId, String userId, boolean block) {
		super(context, BaseRequest.getApiHostUrl(context), "v3/BlockChat", false);
		this.roomId = roomId;
		this.userId = userId;
		this.block = block;
	}

	/** Sends params, or the room, user and flag when params is null. */
	public void submit(ArrayList<? extends Pair<String, ?>> params, String progressMessage, ArrayList<KeyValuePair> headers) {
		if (params == null) {
			ArrayList<Pair<String, Object>> body = new ArrayList<>();
			body.add(new Pair<String, Object>("RoomId", roomId));
			body.add(new Pair<String, Object>("UserId", userId));
			// Block is sent as a boolean value, not as text.
			body.add(new Pair<String, Object>("Block", block));
			params = body;
		}
		send(params, progressMessage, headers);
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = statusOf(data);
		Bundle result = null;
		if (error == null && statusCode == 200) {
			try {
				JSONObject state = new JSONObject(data.second);
				// BlockByMe and BlockByOthers are required, and getString throws if either is
				// absent; ConversationMemberInfo is optional and is null when missing.
				Conversation2.saveBlockStatus(new BlockedUsers[]{new BlockedUsers(roomId, null, state.getString("BlockByMe"),
						state.getString("BlockByOthers"), state.optJSONArray("ConversationMemberInfo"))});
				result = roomResult(roomId);
			} catch (Exception e) {
				// result stays null here, because it is assigned only after the save succeeds.
				error = StringUtils.concat("failed to parse data: ", e.getMessage());
			}
		}
		if (listener != null) {
			// The listener hears on failure too; no event is dispatched for this request.
			listener.onBlockResult(statusCode, result, prefixError(errorResId, error));
		}
	}

	public static interface BlockChatListener {
		void onBlockResult(int statusCode, Bundle result, String error);
	}
}

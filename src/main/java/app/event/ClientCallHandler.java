/*
 * Handles JSON arrays pushed by the server for client methods. The methodId given at construction
 * picks one parsing branch. Each branch stores the data through Conversation2 and then reports to
 * every registered callback through the inherited onSuccess. The block-status and push-state
 * branches also forward the same result to ChatRoomManager as a "receiveMessage" event. A parse
 * failure is logged under the branch's tag and reported as null data with a description.
 */
package app.event;

import android.os.Bundle;
import android.util.Log;

import app.chat.ChatRoomManager;
import app.model.BlockedUsers;
import app.model.Conversation;
import app.model.Conversation2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientCallHandler extends AbstractCallbackDispatcher {
	private static final String BLOCK_STATUS_CHANGED = "ClientMethod_BlockStatusChanged";
	private static final String DELETE_RESULT = "ClientMethod_deleteResult";
	private static final String FILL_MESSAGE_CONTAINER = "ClientMethod_fillMessageContainer";
	private static final String MOBILE_JOIN_RESULT = "ClientMethod_MobileJoinResult";
	private static final String OPEN_GROUP_CHAT = "ClientMethod_openGroupChatWindow";
	private static final String OPEN_SINGLE_CHAT = "ClientMethod_openSingleChatWindow";
	private static final String PUSH_STATE_CHANGE = "ClientMethod_PushStateChange";
	private static final String RECEIVE_MESSAGE = "ClientMethod_receiveMessage";

	private static final int ID_BLOCK_STATUS_CHANGED = 0;
	private static final int ID_MOBILE_JOIN_RESULT = 1;
	private static final int ID_PUSH_STATE_CHANGE = 2;
	private static final int ID_DELETE_RESULT = 3;
	private static final int ID_FILL_MESSAGE_CONTAINER = 4;
	private static final int ID_MESSAGE_COUNT_RESET = 5;
	private static final int ID_OPEN_GROUP_CHAT = 6;
	private static final int ID_OPEN_SINGLE_CHAT = 7;

	/**
	 * Values 0 to 7 select a named branch; any other value falls to the default branch, which
	 * stores one incoming message.
	 */
	public final int methodId;

	public ClientCallHandler(int methodId) {
		this.methodId = methodId;
	}

	@Override
	public void onJson(JSONArray json) {
		switch (methodId) {
			case ID_BLOCK_STATUS_CHANGED: {
				String chatRoomId = null;
				String errorDescription = null;
				try {
					// An empty array saves nothing and leaves both chatRoomId and errorDescription
					// null, so nothing is dispatched at all.
					if (json.length() > 0) {
						JSONArray blockInfos = json.getJSONArray(0);
						BlockedUsers[] users = new BlockedUsers[blockInfos.length()];
						for (int i = 0; i < users.length; i++) {
							JSONObject obj = blockInfos.getJSONObject(i);
							// chatRoomId is overwritten per entry, so only the last room is
							// reported: entries for rooms A then B give ChatRoomID "B".
							chatRoomId = obj.getString("RoomId");
							users[i] = new BlockedUsers(chatRoomId, null, obj.getString("BlockByMe"), obj.getString("BlockByOthers"), obj.getJSONArray("ConversationMemberInfo"));
						}
						// Saving happens only after every entry parses, so one bad entry means
						// none are saved.
						Conversation2.saveBlockStatus(users);
					}
				} catch (Exception e) {
					errorDescription = "failed to parse data: " + e.getMessage();
					Log.e(BLOCK_STATUS_CHANGED, errorDescription);
				}
				if (errorDescription == null) {
					if (chatRoomId != null) {
						Bundle data = new Bundle();
						data.putString("ChatRoomID", chatRoomId);
						onSuccess(data, null);
						// Also dispatch a receiveMessage event
						ChatRoomManager.dispatchEvent("receiveMessage", data, null);
					}
				} else {
					onSuccess(null, errorDescription);
					ChatRoomManager.dispatchEvent("receiveMessage", null, errorDescription);
				}
				return;
			}

			case ID_MOBILE_JOIN_RESULT: {
				Bundle result = null;
				String errorDescription = null;
				try {
					if (json.length() > 0) {
						String data = json.optString(0);
						result = new Bundle();
						result.putString("result", data);
					}
				} catch (Exception e) {
					errorDescription = "failed to parse message data: " + e.getMessage();
					Log.e(MOBILE_JOIN_RESULT, errorDescription);
				}
				onSuccess(result, errorDescription);
				return;
			}

			case ID_PUSH_STATE_CHANGE: {
				String chatRoomId = null;
				String errorDescription = null;
				try {
					if (json.length() > 0) {
						// optJSONObject gives null when element 0 is not an object; getString then
						// throws, and the branch reports it as a parse failure.
						JSONObject obj = json.optJSONObject(0);
						chatRoomId = obj.getString("RoomId");
						String notify = obj.getString("Notify");
						// Only "N" turns push off; any other value, including "", turns it on.
						Conversation2.setPushState(chatRoomId, !"N".equals(notify));
					}
				} catch (Exception e) {
					errorDescription = "failed to parse data: " + e.getMessage();
					Log.e(PUSH_STATE_CHANGE, errorDescription);
				}
				if (errorDescription == null) {
					if (chatRoomId != null) {
						Bundle data = new Bundle();
						data.putString("ChatRoomID", chatRoomId);
						onSuccess(data, null);
						// Also dispatch a receiveMessage event
						ChatRoomManager.dispatchEvent("receiveMessage", data, null);
					}
				} else {
					onSuccess(null, errorDescription);
					ChatRoomManager.dispatchEvent("receiveMessage", null, errorDescription);
				}
				return;
			}
			
			case ID_DELETE_RESULT: {
				Bundle data = null;
				String errorDescription = null;
				try {
					if (json.length() > 0) {
						// Messages are deleted locally only when the flag in element 0 is true,
						// yet the bundle carries the room id and flag either way.
						boolean bulk = json.optBoolean(0);
						String chatRoomId = json.optString(1);
						data = new Bundle();
						data.putString("ChatRoomID", chatRoomId);
						data.putBoolean("deleteflag", bulk);
						if (bulk) {
							Conversation2.deleteMessages(chatRoomId);
						}
					}
				} catch (Exception e) {
					// Clearing the bundle keeps a half-built result from reaching listeners when
					// deleteMessages throws.
					data = null;
					errorDescription = "failed to parse message data: " + e.getMessage();
					Log.e(DELETE_RESULT, errorDescription);
				}
				onSuccess(data, errorDescription);
				return;
			}

			case ID_FILL_MESSAGE_CONTAINER: {
				String errorDescription = null;
				try {
					// The whole array goes to importConversations, and listeners get only the
					// possible error, never data.
					Conversation2.importConversations(json);
				} catch (Exception e) {
					errorDescription = "failed to parse message data: " + e.getMessage();
					Log.e(FILL_MESSAGE_CONTAINER, errorDescription);
				}
				onSuccess(null, errorDescription);
				return;
			}

			case ID_MESSAGE_COUNT_RESET: {
				// Nothing is stored here; a non-empty room id is just reported with MessageCount
				// 0, and a missing one gives null data with an empty, non-null description.
				String chatRoomId = json.optString(0);
				if (chatRoomId != null && chatRoomId.length() > 0) {
					Bundle data = new Bundle();
					data.putString("ChatRoomID", chatRoomId);
					data.putInt("MessageCount", 0);
					onSuccess(data, null);
				} else {
					onSuccess(null, "");
				}
				return;
			}

			case ID_OPEN_GROUP_CHAT: {
				String chatRoomId = null;
				String errorDescription = null;
				try {
					// The group and single branches run the same code; a null id with no exception
					// is reported as onSuccess(null, null).
					chatRoomId = Conversation2.saveConversation(json, null);
				} catch (Exception e) {
					errorDescription = "failed to parse message data: " + e.getMessage();
					Log.e(OPEN_GROUP_CHAT, errorDescription);
				}
				if (chatRoomId != null) {
					Bundle data = new Bundle();
					data.putString("ChatRoomID", chatRoomId);
					onSuccess(data, null);
				} else {
					onSuccess(null, errorDescription);
				}
				return;
			}

			case ID_OPEN_SINGLE_CHAT: {
				String chatRoomId = null;
				String errorDescription = null;
				try {
					chatRoomId = Conversation2.saveConversation(json, null);
				} catch (Exception e) {
					errorDescription = "failed to parse message data: " + e.getMessage();
					Log.e(OPEN_SINGLE_CHAT, errorDescription);
				}
				if (chatRoomId != null) {
					Bundle data = new Bundle();
					data.putString("ChatRoomID", chatRoomId);
					onSuccess(data, null);
				} else {
					onSuccess(null, errorDescription);
				}
				return;
			}

			default: {
				Conversation msg = null;
				String errorDescription = null;
				try {
					// On success, listeners also receive the message's system message type next to
					// its room id.
					msg = Conversation2.saveMessage(json);
				} catch (Exception e) {
					errorDescription = "failed to parse message data: " + e.getMessage();
					Log.e(RECEIVE_MESSAGE, errorDescription);
				}
				if (msg != null) {
					Bundle data = new Bundle();
					data.putString("ChatRoomID", msg.conversationId);
					data.putString("SystemMessageType", msg.systemMessageType);
					onSuccess(data, null);
				} else {
					onSuccess(null, errorDescription);
				}
				return;
			}
		}
	}
}

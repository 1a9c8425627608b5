/*
 * Sends an option message to the fixed Helper/client/Message path, holding the option JSON, text,
 * file details and members for the request. onResponse follows the same failure and success
 * handling as a plain message through a ChatRoomOptionListener. On error it marks the row failed,
 * requeries the cursor, toasts and logs; on 200 it logs a send event. There is no second listener.
 */
package api;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.chat.ui.ChatWindowFragment;
import app.chat.ui.ChatWindowFragment.ChatRoomOptionListener;
import app.chat.ui.ChatWindowFragment.MessageAdapter;
import app.config.UserSession;
import app.model.Conversation;
import app.model.ChatStore;
import app.model.Member;
import app.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendOptionMessageRequest extends BaseRequest {
	/**
	 * An int here, unlike the string message type of the plain send request.
	 */
	public int messageType;
	public JSONObject optionJson;
	public String optionText;
	public ArrayList<Member> members;
	public String connectionId, userId, userName, roomId, groupName, description;
	public String messageText;
	public String fileType;
	public String fileName;

	public SendOptionMessageCallback callback;

	public SendOptionMessageRequest(Context context, String connectionId, String userId, String userName, String roomId, String description, String messageText, String groupName, ArrayList<Member> members, int messageType, String fileName, String fileType, JSONObject optionJson, String optionText) {
		super(context, BaseRequest.getApiHostUrl(context), "Helper/client/Message", false);
		this.connectionId = connectionId;
		this.userId = userId;
        this.userName = userName;
		this.roomId = roomId;
        // A null description becomes an empty string, while groupName is kept as given.
        this.description = description == null ? "" : description;
		this.messageText = messageText;
		this.groupName = groupName;
		this.members = members;
		this.messageType = messageType;
		this.fileName = fileName;
		this.fileType = fileType;
		this.optionJson = optionJson;
		this.optionText = optionText;
	}

	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = data != null ? data.first : -1;
		if (callback != null) {
			// A callback that is not a ChatRoomOptionListener throws ClassCastException.
			ChatRoomOptionListener listener = (ChatRoomOptionListener)callback;
			FragmentActivity activity = listener.fragment.getActivity();
			// The error is checked first, so an error with status 200 still counts as a failure.
			if (error != null) {
				ChatStore.markMessageFailed(listener.rowId, listener.conversationId);

                ChatWindowFragment fragment = listener.fragment;
                MessageAdapter adapter = fragment.messageAdapter;
                // Requerying from the adapter's last sent date lets the row just marked failed
                // show in the list.
                adapter.changeCursor(ChatStore.queryMessagesFrom(fragment.chatRoom, adapter.getLastSentDate()));

				// With no activity, the toast and log are skipped, but the failed mark and cursor
				// reload above still happen.
				if (activity != null) {
                    Toast toast = Toast.makeText(activity, error, Toast.LENGTH_SHORT);
                    toast.show();

                    ChatWindowFragment.logSendError(activity, UserSession.userId, listener.conversationId, Conversation.makeKey(listener.roomId, listener.rowId), StringUtils.concat("send option message failed, error message:", error));
                }
			} else if (statusCode == 200){
				if (activity != null) {
					ChatWindowFragment.logSendEvent(activity, UserSession.userId, Conversation.makeKey(listener.roomId, listener.rowId));
				}
			}
		}
	}

    /**
     * Has no methods; onResponse casts the value to ChatRoomOptionListener.
     */
    public interface SendOptionMessageCallback {    }
}

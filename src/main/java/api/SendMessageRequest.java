/*
 * Sends a chat message to the given path. onResponse works in two stages. If the callback is set,
 * an error marks the local row failed through ChatStore, reloads the chat window's cursor, shows a
 * toast and logs the failure; a 200 with no error logs a send event instead. After that, the
 * separate listener field gets the raw status and error whatever happened in the first stage.
 */
package api;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.chat.ui.ChatWindowFragment;
import app.chat.ui.ChatWindowFragment.ChatRoomSendListener;
import app.chat.ui.ChatWindowFragment.MessageAdapter;
import app.config.UserSession;
import app.model.Conversation;
import app.model.ChatStore;
import app.model.Member;
import app.util.StringUtils;

import java.util.ArrayList;

public class SendMessageRequest extends BaseRequest {
	/**
	 * Stored from the constructor but not read in this class.
	 */
	public int retryCount;
	public ArrayList<Member> members;
	public String connectionId, userId, userName, roomId, groupName;
	public String messageText, messageType;
    public String fileType;
	public String fileName;

	public SendMessageCallback callback;
	/** Hears a file or audio message's result (SendFileCallback, SendAudioCallback). */
	public SendMessageListener listener;

	public SendMessageRequest(String path, Context context, String connectionId, String userId, String userName, String roomId, String groupName, String messageText, String messageType, ArrayList<Member> members, int retryCount) {
		super(context, BaseRequest.getApiHostUrl(context), path, false);
		this.connectionId = connectionId;
		this.userId = userId;
        this.userName = userName;
		this.roomId = roomId;
        // A null group name becomes an empty string.
        this.groupName = groupName == null ? "" : groupName;
		this.messageText = messageText;
        this.messageType = messageType;
		this.members = members;
		this.retryCount = retryCount;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> data, String error) {
		int statusCode = data != null ? data.first : -1;
		if (callback != null) {
			// This local variable shadows the listener field. A callback that is not a
			// ChatRoomSendListener throws ClassCastException.
			ChatRoomSendListener listener = (ChatRoomSendListener)callback;
			FragmentActivity activity = listener.fragment.getActivity();
			// The error is checked first, so an error with status 200 still counts as a failure.
			if (error != null) {
				ChatStore.markMessageFailed(listener.rowId, listener.conversationId);

                ChatWindowFragment fragment = listener.fragment;
                MessageAdapter adapter = fragment.messageAdapter;
                // Requerying from the adapter's last sent date lets the row just marked failed
                // show in the list.
                adapter.changeCursor(ChatStore.queryMessagesFrom(fragment.chatRoom, adapter.getLastSentDate()));

                // With no activity, as when the fragment is detached, the toast and log are
                // skipped, but the row is still marked failed.
                if (activity != null) {
                    Toast toast = Toast.makeText(activity, error, Toast.LENGTH_SHORT);
                    toast.show();

                    ChatWindowFragment.logSendError(activity, UserSession.userId, listener.conversationId, Conversation.makeKey(listener.roomId, listener.rowId), StringUtils.concat("send message failed, error:", error));
                }
			} else if (statusCode == 200){
				if (activity != null) {
					ChatWindowFragment.logSendEvent(activity, UserSession.userId, Conversation.makeKey(listener.roomId, listener.rowId));
				}
			}
		}
		// This is the field, not the cast callback. It is told of every response, even when
		// callback is null.
		if (listener != null) {
			listener.onSendResult(statusCode, error);
		}
	}

    /**
     * Has no methods; onResponse casts the value to ChatRoomSendListener.
     */
    public interface SendMessageCallback {    }

    public interface SendMessageListener {
        void onSendResult(int statusCode, String error);
    }
}

/*
 * Handles the server reply to sending a file message from ChatWindowFragment. On a 200 reply it
 * logs a send event. On an error it marks the stored message failed by local id and message id,
 * refreshes the list, and shows and logs the error.
 */
package app.chat.ui;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import api.SendMessageRequest;
import app.config.UserSession;
import app.model.ChatStore;

public class SendFileCallback implements SendMessageRequest.SendMessageListener {

    public final ChatWindowFragment fragment;
    public final int localId;
    public final String messageId;
    public final String sendText;

    public SendFileCallback(ChatWindowFragment fragment, int localId, String messageId, String sendText) {
        this.fragment = fragment;
        this.localId = localId;
        this.messageId = messageId;
        this.sendText = sendText;
    }

    @Override
    public void onSendResult(int statusCode, String error) {
        FragmentActivity activity = fragment.getActivity();
        if(error == null){
            // Status codes other than 200 that come without an error are ignored.
            if(statusCode == 200 && activity != null){
                ChatWindowFragment.logSendEvent(activity, UserSession.userId, sendText);
            }
        }
        else{
            ChatStore.markMessageFailed(localId, messageId);
            ChatWindowFragment.MessageAdapter adapter = fragment.messageAdapter;
            // The refreshed cursor covers messages from the adapter's last sent date, so the
            // failed state appears. This runs even without an activity.
            adapter.changeCursor(ChatStore.queryMessagesFrom(fragment.chatRoom, adapter.getLastSentDate()));
            if(activity != null){
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                ChatWindowFragment.logSendError(activity, UserSession.userId, messageId, sendText, "send file message failed, error:" + error);
            }
        }
    }
}

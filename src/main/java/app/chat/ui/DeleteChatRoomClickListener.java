/*
 * Dialog button handler that deletes the fragment's chat room on the server through
 * MessageDeleteRequest. It then removes the conversation from ChatStore and its folder from
 * storage, and closes the activity. The request carries the connection id, room details, the
 * member list with names and the fragment's canSend state; errors appear as toasts.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;

import api.MessageDeleteRequest;
import app.chat.ChatRoomManager;
import app.config.UserSession;
import app.model.ChatStore;

public class DeleteChatRoomClickListener implements DialogInterface.OnClickListener {

    public final ChatWindowFragment fragment;

    public DeleteChatRoomClickListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // Without a connection, only the failure toast is shown and no request is built.
        if(ChatRoomManager.ensureConnected(activity)){
            fragment.showProgressDialog();
            MessageDeleteRequest request = new MessageDeleteRequest(activity, ChatRoomManager.getInstance(activity).getConnectionId(), fragment.chatRoom.groupId, UserSession.userId, UserSession.userName, fragment.chatRoom.displayName, ChatStore.getMembersWithNames(fragment.chatRoom.groupId, UserSession.userId, UserSession.userName), fragment.canSend, fragment.chatRoom.type, fragment.chatRoom.alias);
            MessageDeleteRequest.DeleteListener listener = new MessageDeleteRequest.DeleteListener() {
                @Override
                public void onDeleteResult(int statusCode, Bundle result, String error) {
                    // Runs on each result, so the progress dialog does not outlast the request.
                    fragment.dismissProgressDialog();
                    Activity activity = fragment.getActivity();
                    if (error != null) {
                        if (activity != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (statusCode == 200 && result != null) {
                        // The room id comes from the server response, not from the fragment, and
                        // that id drives both deletions.
                        String groupId = result.getString("ChatRoomID");
                        // The stored conversation is removed even when the activity is gone. The
                        // file folder needs the activity as a Context, so it is only removed when
                        // the activity is present.
                        ChatStore.deleteConversation(groupId);
                        if (activity != null) {
                            ChatFileHelper.deleteChatFolder(activity, groupId);
                            activity.finish();
                        }
                    }
                }
            };
            request.listener = listener;
            request.errorResId = R.string.fail_deletechatroom;
            request.submit();
        }
        else{
            Toast.makeText(activity, R.string.fail_deletechatroom, Toast.LENGTH_SHORT).show();
        }
    }

}

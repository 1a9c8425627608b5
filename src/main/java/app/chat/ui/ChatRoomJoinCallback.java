/*
 * Handles the reply to a single-chat open request made from the add-member screen. The progress
 * dialog is dismissed whatever the outcome. An error string becomes a short toast if the activity
 * is still attached. An HTTP 200 reply whose bundle holds a ChatRoomID passes that id to
 * finishWithResult. Any other reply ends with only the dialog closed.
 */
package app.chat.ui;

import android.os.Bundle;
import android.widget.Toast;

import api.OpenSingleChatRequest;

import com.syriza.cmp.chat.AddChatMemberFragment;

import java.net.HttpURLConnection;

public class ChatRoomJoinCallback implements OpenSingleChatRequest.OpenSingleChatCallback {
    public final AddChatMemberFragment fragment;

    public ChatRoomJoinCallback(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOpenSingleChatResult(int statusCode, Bundle result, String error) {
        AddChatMemberFragment.dismissProgress(fragment);

        if (error != null) {
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        } else if (statusCode == HttpURLConnection.HTTP_OK && result != null) {
            String newRoomId = result.getString("ChatRoomID");
            if (newRoomId != null) {
                AddChatMemberFragment.finishWithResult(fragment, newRoomId);
            }
        }
    }
}

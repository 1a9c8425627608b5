/*
 * A department-chat callback that always clears the fragment's spinner, then either toasts the
 * error or hands a returned room id to finishWithChatRoom.
 */
package app.chat.ui;

import android.os.Bundle;
import android.widget.Toast;

import api.OpenDeptChatRequest;

/**
 * Opening a department's chat: closes the progress dialog, then shows the error or returns the
 * room id.
 */
public class ChatCreateCallback implements OpenDeptChatRequest.OpenDeptChatCallback {
    public final AddChatMemberFragment fragment;

    public ChatCreateCallback(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOpenDeptChatResult(int statusCode, Bundle result, String error) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
        // An error message wins over any result; the toast is skipped once the fragment has no
        // activity.
        if (error != null) {
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        } else if (statusCode == 200 && result != null && result.getString("ChatRoomID") != null) {
            // Only a 200 status with a ChatRoomID in the bundle finishes; any other answer closes
            // the spinner silently.
            fragment.finishWithChatRoom(result.getString("ChatRoomID"));
        }
    }
}

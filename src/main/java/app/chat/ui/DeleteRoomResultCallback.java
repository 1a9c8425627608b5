/*
 * Handles the answer to a chat room delete request. It closes the spinner left on the fragment and
 * shows any error as a toast; on code 200 with data, it removes the named room's stored
 * conversation and its local file folder.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import api.MessageDeleteRequest;
import app.model.ChatStore;

import com.syriza.cmp.library.ChatFileHelper;

public class DeleteRoomResultCallback implements MessageDeleteRequest.DeleteListener {
    public final ChatRoomFragment fragment;

    public DeleteRoomResultCallback(ChatRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDeleteResult(int ResultCode, Bundle data, String error) {
        ChatRoomFragment f = fragment;
        // Setting the field to null after dismissing keeps this spinner from being dismissed
        // twice.
        if (f.dialog != null) {
            f.dialog.dismiss();
            f.dialog = null;
        }
        // getActivity is null once the fragment is detached; the toast and the folder deletion are
        // then skipped, but the stored conversation is still removed.
        Context context = f.getActivity();
        if (error != null) {
            if (context != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }
        else if (ResultCode == 200 && data != null) {
            String id = data.getString("ChatRoomID");
            ChatStore.deleteConversation(id);
            if (context != null) {
                ChatFileHelper.deleteChatFolder(context, id);
            }
        }
    }
}

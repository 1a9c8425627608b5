package app.chat.ui;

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
        // The spinner is closed on every outcome.
        if (f.dialog != null) {
            f.dialog.dismiss();
            f.dialog = null;
        }
        if (error != null) {
            Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
        }
        else if (ResultCode == 200 && data != null) {
            String id = data.getString("ChatRoomID");
            ChatStore.deleteConversation(id);
            ChatFileHelper.deleteChatFolder(fragment.getActivity(), id);
        }
    }
}

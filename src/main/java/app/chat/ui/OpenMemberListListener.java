/*
 * Opens the member list screen for the chat window's current room, but only when a room is set and
 * canSend is true.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import app.model.ContactItem;

import com.syriza.cmp.chat.ChatMemberListActivity;

public class OpenMemberListListener implements View.OnClickListener {
    public final ChatWindowFragment fragment;

    public OpenMemberListListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ChatWindowFragment f = fragment;
        ContactItem room = f.chatRoom;
        boolean can = f.canSend;
        if (room != null && can) {
            Intent intent = new Intent(fragment.getActivity(), ChatMemberListActivity.class);
            intent.putExtra("ChatRoomID", fragment.chatRoom.groupId);
            // For group, secret or hidden rooms, adding members is turned off and the secret-chat
            // state is passed as the helper-group flag; other rooms send neither extra.
            if (fragment.chatRoom.isGroup() || fragment.isSecretChat || fragment.chatRoom.isHidden()) {
                intent.putExtra("CanAddMember", false);
                intent.putExtra("IsHelperGroup", fragment.isSecretChat);
            }

            fragment.startActivityForResult(intent, 0);
        }
    }
}

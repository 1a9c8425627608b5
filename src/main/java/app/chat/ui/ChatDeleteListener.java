/*
 * Reloads the chat window's whole message list after a deletion result that names this room. The
 * bundle's ChatRoomID must equal the room's groupId and deleteflag must be true; a bundle without
 * deleteflag reads as false and changes nothing.
 */
package app.chat.ui;

import android.os.Bundle;

import app.model.Conversation2;
import app.ui.ResultCallback;

public class ChatDeleteListener implements ResultCallback {
    public final ChatWindowFragment fragment;

    public ChatDeleteListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Bundle bundle, String error) {
        if (fragment.chatRoom != null && fragment.messageAdapter != null && bundle != null) {
            String groupId = fragment.chatRoom.groupId;
            if (groupId != null && groupId.equals(bundle.getString("ChatRoomID")) && bundle.getBoolean("deleteflag")) {
                fragment.messageAdapter.changeCursor(Conversation2.queryMessages(fragment.chatRoom));
            }
        }
    }
}

/*
 * After a request with no error, reloads the open room's inbox record from ChatStore by its
 * groupId, redraws the chat view and marks a read as pending; with no open room it does nothing.
 */
package app.chat.ui;

import android.os.Bundle;

import app.model.ChatStore;
import app.ui.ResultCallback;

public class ChatRoomRefreshCallback implements ResultCallback {
    public final ChatWindowFragment fragment;

    public ChatRoomRefreshCallback(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Bundle result, String error) {
        if (error == null && fragment.chatRoom != null) {
            fragment.chatRoom = ChatStore.getInboxItem(fragment.chatRoom.groupId);
            fragment.updateChatView();
            fragment.hasPendingRead = true;
        }
    }
}

/*
 * Refreshes the open chat's messages when a change result lists this room among its ChatRoomID
 * values. Unlike the delete listener, it passes the adapter's last sent date to the query rather
 * than requerying the whole room, and it ignores the error argument.
 */
package app.chat.ui;

import android.os.Bundle;

import java.util.ArrayList;

import app.model.ChatStore;
import app.ui.ResultCallback;

public class ChatRoomsChangedListener implements ResultCallback {
    public final ChatWindowFragment fragment;

    public ChatRoomsChangedListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Bundle bundle, String error) {
        if (fragment.chatRoom != null && fragment.messageAdapter != null && bundle != null) {
            ArrayList<String> arrayList = bundle.getStringArrayList("ChatRoomID");
            if (arrayList != null && arrayList.size() > 0 && arrayList.contains(fragment.chatRoom.groupId)) {
                fragment.messageAdapter.changeCursor(ChatStore.queryMessagesFrom(fragment.chatRoom,
                        fragment.messageAdapter.getLastSentDate()));
            }
        }
    }
}

/*
 * An UnreadDatesCallback bound to one ChatRoomFragment, the one whose loadData started the
 * unread-dates request.
 */
package app.chat;

import api.InboxUnreadDateRequest;
import app.chat.ui.ChatRoomFragment;

/**
 * The room list whose rooms' first-unread dates were asked for.
 */
public class UnreadListener implements InboxUnreadDateRequest.UnreadDatesCallback {
    public final ChatRoomFragment owner;

    public UnreadListener(ChatRoomFragment owner) {
        this.owner = owner;
    }
}

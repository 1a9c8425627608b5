/*
 * Binds a JoinListener to the ChatRoomManager it was made for; owner is fixed at construction.
 */
package app.chat;

import app.ui.JoinListener;

/**
 * The chat manager whose hub join a JoinCallback reports on; a failed join disconnects it.
 */
public class SyncCallback implements JoinListener {
    public final ChatRoomManager owner;

    public SyncCallback(ChatRoomManager owner) {
        this.owner = owner;
    }
}

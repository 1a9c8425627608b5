/*
 * Receives the status result of a join request for a number, code and token. A failure disconnects
 * the listener's owner and logs a connection error with the reason, while a success does nothing.
 * Nothing happens when no listener has been set.
 */
package app.join;

import app.callback.StatusCallback;
import app.chat.ChatRoomManager;
import app.chat.SyncCallback;
import app.config.UserSession;
import app.ui.JoinListener;

public class JoinCallback extends StatusCallback {

    public JoinListener listener;
    public String joinNumber;
    public String joinCode;
    public String joinToken;

    public JoinCallback(String joinNumber, String joinCode, String joinToken, String reason) {

        this.joinNumber = joinNumber;
        this.joinCode = joinCode;
        this.joinToken = joinToken;
    }

    @Override
    public void onStatus(boolean success, String reason) {

        JoinListener l = listener;
        if (l == null)
            return;

        // The listener is expected to be a SyncCallback. Any other JoinListener type throws a
        // ClassCastException here.
        SyncCallback syncCallback = ((SyncCallback) l);
        if (!success) {
            syncCallback.owner.disconnect();
            ChatRoomManager.logConnectionError(syncCallback.owner.context, UserSession.userId, "processJoin MobileJoin Failed " + reason);
        }
    }
}

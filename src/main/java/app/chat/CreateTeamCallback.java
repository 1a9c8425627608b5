/*
 * The inbox callback that, once the inbox has loaded, hands off to connectAfterSync.
 * connectAfterSync either ends the connect attempt on an error, or saves the newest message date,
 * requests push states and has the manager create its hub connection.
 */
package app.chat;

import android.content.Context;

import api.InboxRequest;
import api.PushStateRequest;
import app.config.UserSession;
import app.model.Conversation2;
import app.ui.UserPreferences;

/**
 * After the whole inbox has loaded, the manager opens its hub link.
 */
public class CreateTeamCallback implements InboxRequest.InboxCallback {
    public final ChatRoomManager manager;

    public CreateTeamCallback(ChatRoomManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInboxResult(Context context, int statusCode, String errorMessage) {
        // statusCode is not used; only a null errorMessage counts as a completed sync.
        connectAfterSync(manager, context, errorMessage);
    }

    /**
     * With the stored messages up to date, the newest date is kept for the next sync, the rooms'
     * push and block states are fetched and the hub link starts. A failed sync ends the attempt,
     * so the next ensureConnected tries again.
     */
    public static void connectAfterSync(ChatRoomManager manager, Context context, String error) {
        if (error != null) {
            // Clearing connecting before returning lets a later ensureConnected start a new
            // attempt.
            manager.connecting = false;
            ChatRoomManager.logApiError(context, UserSession.userId, "sync before connect failed: " + error);
            return;
        }
        String latest = Conversation2.getLatestSentDate();
        // With no stored message date, the previously saved date is kept.
        if (latest != null) {
            new UserPreferences(context).updateLatestMessageDate(latest);
        }
        // Sent with no callbacks, so the connection starts without waiting for the push states.
        new PushStateRequest(context, UserSession.userId).sendRequest(null, null);
        ChatRoomManager.createConnection(manager);
    }
}

/*
 * A HubConnection tied to a ChatRoomManager. Each state change is copied into the manager's
 * connectionState and connecting flag. On CONNECTED it invokes socialHub's MobileJoin with the
 * user id, and the result goes to a JoinCallback whose listener is a SyncCallback. Errors are
 * logged only while this link is the manager's current one.
 */
package app.chat;

import android.content.Context;

import org.json.JSONArray;

import app.callback.HubConnection;
import app.config.UserSession;
import app.join.JoinCallback;
import app.net.RetryPolicy;

/**
 * The chat's hub link: keeps the manager's connection state, and once connected joins the user
 * to the chat hub ("MobileJoin"); the server answers that with a MobileJoinResult call.
 */
public class ChatHubConnection extends HubConnection {
    public final ChatRoomManager manager;
    public final Context context;

    public ChatHubConnection(ChatRoomManager manager, String url, Context context, RetryPolicy retryPolicy, String query) {
        super(url, query, retryPolicy);
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onStateChanged(int newState) {
        // super runs first, so stateChangedHandler hears every change, even from a replaced link.
        super.onStateChanged(newState);
        // A link the manager has replaced no longer speaks for it.
        if (manager.connection != this) {
            return;
        }
        manager.connectionState = newState;
        if (newState == CONNECTED) {
            // connecting is cleared on CONNECTED and DISCONNECTED but not on RECONNECTING, so the
            // attempt counts as ongoing while retrying.
            manager.connecting = false;
            JoinCallback join = new JoinCallback(UserSession.userId, null, connectionId, null);
            join.listener = new SyncCallback(manager);
            invoke("socialHub", "MobileJoin", new JSONArray().put(UserSession.userId), join);
        } else if (newState == DISCONNECTED) {
            manager.connecting = false;
        }
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        if (manager.connection == this) {
            ChatRoomManager.logConnectionError(context, UserSession.userId, error);
        }
    }
}

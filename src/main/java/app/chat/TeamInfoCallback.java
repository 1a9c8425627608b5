/*
 * A MessageListCallback that, on any message list result, hands its manager, the context and the
 * error text to CreateTeamCallback.connectAfterSync, whatever the status code or finished flag.
 */
package app.chat;

import android.content.Context;

import api.MessageListRequest;

/**
 * After the messages since the last sync have loaded, the manager opens its hub link.
 */
public class TeamInfoCallback implements MessageListRequest.MessageListCallback {
    public final ChatRoomManager manager;

    public TeamInfoCallback(ChatRoomManager manager) {
        this.manager = manager;
    }

    @Override
    public void onMessageListResult(Context context, int statusCode, String errorMessage, boolean finished) {
        CreateTeamCallback.connectAfterSync(manager, context, errorMessage);
    }
}

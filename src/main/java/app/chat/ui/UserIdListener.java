/*
 * Passes the userid string from a result bundle to the message adapter's refreshIfFromUser; the
 * error argument is never read.
 */
package app.chat.ui;

import android.os.Bundle;

import app.ui.ResultCallback;

public class UserIdListener implements ResultCallback {
    public final ChatWindowFragment fragment;

    public UserIdListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Bundle bundle, String error) {
        String userId = bundle.getString("userid");
        fragment.messageAdapter.refreshIfFromUser(userId);
    }
}

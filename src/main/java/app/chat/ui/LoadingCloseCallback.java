/*
 * Closes the chat loading screen as soon as a result arrives with data; a result without data
 * leaves the screen open, whether or not an error came.
 */
package app.chat.ui;

import android.os.Bundle;

import app.ui.ResultCallback;

import com.syriza.cmp.chat.ChatWindowLoadingActivity;

public class LoadingCloseCallback implements ResultCallback {
    public final ChatWindowLoadingActivity activity;

    public LoadingCloseCallback(ChatWindowLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Bundle data, String error) {
        if (data != null) {
            activity.finish();
        }
    }
}

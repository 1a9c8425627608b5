/*
 * Asks the chat loading screen to open its room when a result arrives without an error; the
 * returned data is not examined.
 */
package app.chat.ui;

import android.os.Bundle;

import app.ui.ResultCallback;

import com.syriza.cmp.chat.ChatWindowLoadingActivity;

public class LoadingFinishCallback implements ResultCallback {
    public final ChatWindowLoadingActivity activity;

    public LoadingFinishCallback(ChatWindowLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Bundle data, String error) {
        if (error == null) {
            ChatWindowLoadingActivity context = activity;
            context.openIfExists();
        }
    }
}

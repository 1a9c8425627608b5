package app.chat.ui;

import android.os.Bundle;
import android.widget.Toast;

import app.ui.ResultCallback;

import com.syriza.cmp.chat.ChatWindowLoadingActivity;

public class RoomRefreshCallback implements ResultCallback {
    public final ChatWindowLoadingActivity activity;

    public RoomRefreshCallback(ChatWindowLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Bundle data, String error) {
        ChatWindowLoadingActivity a = activity;
        // Opens only when the refreshed room matches this activity's room. A null id or null data
        // never opens.
        if (a.chatRoomId != null && data != null && a.chatRoomId.equals(data.getString("ChatRoomID"))) {
            a.openIfExists();
        }

        // The error is still shown even if the room was just opened.
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }
}

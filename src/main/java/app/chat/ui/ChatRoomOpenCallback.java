/*
 * Handles the reply to a group-chat open request made from the chat window. After the progress
 * dialog closes, an error string becomes a short toast. An HTTP 200 reply holding a ChatRoomID
 * starts a ChatWindowActivity for that room. Without an attached activity, nothing is shown or
 * started.
 */
package app.chat.ui;

import android.os.Bundle;
import android.widget.Toast;

import api.OpenGroupChatRequest;

import java.net.HttpURLConnection;

public class ChatRoomOpenCallback implements OpenGroupChatRequest.OpenGroupChatCallback {
    public final ChatWindowFragment fragment;

    public ChatRoomOpenCallback(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOpenGroupChatResult(int statusCode, Bundle result, String error) {
        fragment.dismissProgressDialog();

        android.app.Activity activity = fragment.getActivity();

        if (error != null) {
            if (activity != null) Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        } else if (statusCode == HttpURLConnection.HTTP_OK && result != null) {
            String newRoomId = result.getString("ChatRoomID");
            if (newRoomId != null && activity != null) {
                android.content.Intent intent =
                        new android.content.Intent(activity,
                            com.syriza.cmp.chat.ChatWindowActivity.class);
                intent.putExtra("ChatRoomID", newRoomId);
                fragment.startActivity(intent);
                // The current window finishes so that the new room takes its place instead of
                // stacking above it.
                activity.finish();
            }
        }
    }
}

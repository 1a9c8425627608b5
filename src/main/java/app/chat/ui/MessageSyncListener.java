/*
 * Handles the result of a message sync for the open chat window. Nothing happens unless the
 * loading bar exists, and the bar is hidden first. A result for this room that reports messages
 * reloads the list, marks a pending read and hands dates back to syncMessages. An empty result
 * shows a no-message toast, and any error text is shown as a toast.
 */
package app.chat.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;

import app.model.Conversation2;
import app.ui.ResultCallback;

public class MessageSyncListener implements ResultCallback {
    public final ChatWindowFragment fragment;

    public MessageSyncListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Bundle bundle, String error) {
        if (fragment.loadingBar != null) {
            fragment.hideLoadingBar();
            if (fragment.chatRoom != null) {
                if (bundle != null) {
                    String groupId = fragment.chatRoom.groupId;
                    if (groupId != null && groupId.equals(bundle.getString("ChatRoomID"))) {
                        // A missing MessageCount reads as 0 and takes the empty path. With an
                        // error present, only the error toast appears, not both.
                        if (bundle.getInt("MessageCount") > 0) {
                            fragment.messageAdapter.changeCursor(Conversation2.queryMessages(fragment.chatRoom));
                            fragment.hasPendingRead = true;

                            String unreadDateFrom = bundle.getString("MessageSentDateFrom");
                            String lastLoadedDate = fragment.messageAdapter.getLastSentDate();

                            fragment.syncMessages(fragment.chatRoom.groupId, lastLoadedDate, unreadDateFrom);
                        } else if (error == null) {
                            FragmentActivity activity = fragment.getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.no_message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                // Runs whether or not the bundle named this room, so a failed sync is reported
                // even when the result has no room id.
                if (error != null) {
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}

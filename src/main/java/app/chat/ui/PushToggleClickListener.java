/*
 * Dialog button handler that turns push notifications on or off for the fragment's chat room, as
 * given by enabled. It shows the progress dialog, sends a PushToggleRequest for the session user
 * and reports only errors. A successful result just closes the dialog.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;

import api.PushToggleRequest;
import app.chat.ChatRoomManager;
import app.config.UserSession;

public class PushToggleClickListener implements DialogInterface.OnClickListener {

    public final ChatWindowFragment fragment;
    public final boolean enabled;

    public PushToggleClickListener(ChatWindowFragment fragment, boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // Without a connection, only the failure toast appears and no request is made.
        if(ChatRoomManager.ensureConnected(activity)){
            fragment.showProgressDialog();
            PushToggleRequest request;
            // Group rooms also send the room type, while one-to-one rooms use the constructor
            // without it.
            if(fragment.chatRoom.isGroup()){
                request = new PushToggleRequest(activity, fragment.chatRoom.groupId, UserSession.userId, enabled, fragment.chatRoom.type);
            }
            else{
                request = new PushToggleRequest(activity, fragment.chatRoom.groupId, UserSession.userId, enabled);
            }
            PushToggleRequest.PushToggleListener listener = new PushToggleRequest.PushToggleListener() {
                @Override
                public void onPushToggleResult(int statusCode, Bundle result, String error) {
                    fragment.dismissProgressDialog();
                    Activity activity = fragment.getActivity();
                    // A result without an error, whatever its status, leaves the screen unchanged
                    // after the dialog is dismissed.
                    if (error != null) {
                        if (activity != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            request.listener = listener;
            request.errorResId = R.string.fail_openclosepush;
            // This request is started with execute, where the other chat listeners call submit.
            request.execute(null, null, null);
        }
        else{
            Toast.makeText(activity, R.string.fail_openclosepush, Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Dialog button handler that sends a block-chat request for the fragment's chat room on behalf of
 * the session user, passing its flag straight through to BlockChatRequest. It shows the fragment's
 * progress dialog while the request runs, reports errors as toasts and closes the hosting activity
 * on an HTTP 200 result.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;

import api.BlockChatRequest;
import app.chat.ChatRoomManager;
import app.config.UserSession;

public class BlockChatClickListener implements DialogInterface.OnClickListener {

    public final ChatWindowFragment fragment;
    public final boolean flag;

    public BlockChatClickListener(ChatWindowFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // Without a connection no request is made, and only the failure toast below is shown.
        if(ChatRoomManager.ensureConnected(activity)){
            fragment.showProgressDialog();
            BlockChatRequest request = new BlockChatRequest(activity, fragment.chatRoom.groupId, UserSession.userId, flag);
            BlockChatRequest.BlockChatListener listener = new BlockChatRequest.BlockChatListener() {
                @Override
                public void onBlockResult(int statusCode, Bundle result, String error) {
                    fragment.dismissProgressDialog();
                    // The activity is fetched again here because the fragment may have been
                    // detached while the request ran.
                    Activity activity = fragment.getActivity();
                    if (error != null) {
                        if (activity != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (statusCode == 200 && result != null) {
                        if (activity != null && !fragment.isDestroyed) {
                            activity.finish();
                        }
                    }
                }
            };
            request.listener = listener;
            request.errorResId = R.string.fail_blockchat;
            request.submit(null, null, null);
        }
        else{
            Toast.makeText(activity, R.string.fail_blockchat, Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Dialog button handler that leaves the fragment's group chat through LeaveGroupRequest. It builds
 * the request body by hand from the request's fields and sends it with ConnectionId and UserId
 * headers. On HTTP 200 it deletes the returned room from ChatStore and its file folder, then
 * finishes the activity if the fragment still exists.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.LeaveGroupRequest;
import app.chat.ChatRoomManager;
import app.config.UserSession;
import app.model.Member;
import app.model.ChatStore;
import app.model.KeyValuePair;
import app.addressbook.ui.JsonArrayUtil;

public class ExitChatRoomClickListener implements DialogInterface.OnClickListener {

    public final ChatWindowFragment fragment;

    public ExitChatRoomClickListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // Without a connection, only the failure toast is shown.
        if(ChatRoomManager.ensureConnected(activity)){
            fragment.showProgressDialog();
            LeaveGroupRequest request = new LeaveGroupRequest(activity, ChatRoomManager.getInstance(activity).getConnectionId(), fragment.chatRoom.groupId, UserSession.userId, UserSession.userName, fragment.chatRoom.displayName, ChatStore.getMembersWithNames(fragment.chatRoom.groupId, UserSession.userId, UserSession.userName), fragment.chatRoom.type);
            LeaveGroupRequest.LeaveListener listener = new LeaveGroupRequest.LeaveListener() {
                @Override
                public void onLeaveResult(int statusCode, Bundle result, String error) {
                    fragment.dismissProgressDialog();
                    Activity activity = fragment.getActivity();
                    if (error != null) {
                        if (activity != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (statusCode == 200 && result != null) {
                        // The server's ChatRoomID, not the fragment's groupId, selects what is
                        // deleted.
                        String groupId = result.getString("ChatRoomID");
                        ChatStore.deleteConversation(groupId);
                        if (activity != null) {
                            ChatFileHelper.deleteChatFolder(activity, groupId);
                            // The isDestroyed check keeps a torn-down fragment from closing the
                            // activity, but local data has already been removed by then.
                            if (!fragment.isDestroyed) {
                                activity.finish();
                            }
                        }
                    }
                }
            };
            request.listener = listener;
            request.errorResId = R.string.fail_exitchatroom;
            // The headers take the connection id and user id from the request object rather than
            // from the session.
            ArrayList<KeyValuePair> headers = new ArrayList<>();
            headers.add(new KeyValuePair("ConnectionId", request.connectionId));
            headers.add(new KeyValuePair("UserId", request.userId));
            // Raw list of name/value Pairs passed to submit. The order is windowId, userId and
            // userName, then members and RoomType once the member array is built.
            ArrayList params = new ArrayList<>();
            params.add(new Pair("windowId", request.windowId));
            params.add(new Pair("userId", request.userId));
            params.add(new Pair("userName", request.userName));
            // The member array starts from whatever collectPair returns for these pairs and the
            // groupName pair, and each member object is appended to it.
            JSONArray members = JsonArrayUtil.collectPair(params, new Pair<>("groupName", request.groupName));
            for (Member member : request.members) {
                JSONObject object = new JSONObject();
                // If either put throws, members.put is not reached, and that member is left out of
                // the array with no report.
                try {
                    object.put("Name", member.name);
                    object.put("UserId", member.userId);
                    members.put(object);
                } catch (JSONException e) {}
            }
            params.add(new Pair("members", members));
            params.add(new Pair("RoomType", request.roomType));
            request.submit(params, null, headers);
        }
        else{
            Toast.makeText(activity, R.string.fail_exitchatroom, Toast.LENGTH_SHORT).show();
        }
    }

}

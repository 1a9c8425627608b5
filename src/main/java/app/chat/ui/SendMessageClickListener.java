/*
 * When the dialog is confirmed, builds and sends a MessagePurgeRequest for the open room as the
 * signed-in user. If ChatRoomManager cannot ensure a connection, only a short toast with the
 * delete-failure text appears. Query params carry ConnectionId and UserId. The body carries the
 * conversation id, the sender, an empty text, the group name and the members, plus the room type
 * and description when set.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import api.MessagePurgeRequest;

import app.addressbook.ui.JsonArrayUtil;
import app.addressbook.ui.NamedJsonPairUtil;
import app.chat.ChatRoomManager;
import app.config.UserSession;
import app.model.ChatStore;
import app.model.KeyValuePair;
import app.model.Member;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageClickListener implements DialogInterface.OnClickListener {
    public final ChatWindowFragment adapter;

    public SendMessageClickListener(ChatWindowFragment adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = adapter.getActivity();
        if (ChatRoomManager.ensureConnected(activity)) {
            // The progress dialog appears before the request is built and sent.
            adapter.showProgressDialog();
            MessagePurgeRequest request= new MessagePurgeRequest(activity,
                ChatRoomManager.getInstance(activity).getConnectionId(),
                adapter.chatRoom.groupId,
                UserSession.userId,
                UserSession.userName,
                adapter.chatRoom.displayName,
                ChatStore.getMembersWithNames(adapter.chatRoom.groupId, UserSession.userId, UserSession.userName),
                adapter.canSend, adapter.chatRoom.type, adapter.chatRoom.alias);
            request.listener = new MessagePurgeRequest.PurgeListener() {

            };
            // The request reports failures with the same text as the toast in the else branch.
            request.errorMessageResId = R.string.fail_deletemessage;
            ArrayList<KeyValuePair> params = new ArrayList<>();
            params.add(new KeyValuePair("ConnectionId", request.connectionId));
            params.add(new KeyValuePair("UserId", request.userId));
            ArrayList<Pair<String,String>> bodyList = new ArrayList<>();
            bodyList.add(new Pair("ConversationId", request.conversationId));
            bodyList.add(new Pair("FromUser", request.userId));
            bodyList.add(new Pair("FromUserName", request.userName));
            bodyList.add(new Pair("Text", ""));
            bodyList.add(new Pair("GroupName", request.groupName));
            // collectPair gets the body pairs plus the CanChat pair; an object with Name and
            // UserId for each member is then appended to the array it returns.
            JSONArray memberArray = JsonArrayUtil.collectPair(bodyList, new Pair("CanChat", request.canChat));
            for (Member m : request.members) {
                JSONObject memObj = new JSONObject();
                try {
                    memObj.put("Name", m.name);
                    memObj.put("UserId", m.userId);
                    memberArray.put(memObj);
                } catch(JSONException e) {}
            }

            NamedJsonPairUtil.addNamedArray("Members", memberArray, bodyList);

            // RoomType and Description are added only when non-null, so null values never reach
            // the body.
            if (request.roomType != null) {
                bodyList.add(new Pair("RoomType", request.roomType));
            }
            if (request.description != null) {
                bodyList.add(new Pair("Description", request.description));
            }
            // send receives the body pairs, then null, then the ConnectionId and UserId params.
            request.send(bodyList, null, params);
        } else {
            Toast.makeText(activity, R.string.fail_deletemessage, Toast.LENGTH_SHORT).show();
        }
    }
}

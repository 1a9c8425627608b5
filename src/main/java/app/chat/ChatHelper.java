/*
 * Opens a one-to-one or department chat by sending OpenSingleChatRequest or OpenDeptChatRequest
 * with the chat manager's current connection id and the signed-in user from UserSession. Both
 * results go through open, which starts ChatWindowActivity with the room id the server returned,
 * or shows a toast when no room came back. Each call sends a new request; nothing stops two
 * requests for the same chat.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syriza.cmp.chat.ChatWindowActivity;

import java.util.ArrayList;

import api.OpenDeptChatRequest;
import api.OpenSingleChatRequest;
import app.config.UserSession;
import app.model.Member;

/**
 * Opens chats on the server: with one person, or a department's room. The room the server gives
 * is stored by the request and opened in a chat window.
 */
public class ChatHelper {
    /** The room whose chat window is showing, or null. */
    public static String lastRoomId;

    public final Context context;

    public ChatHelper(Context context) {
        this.context = context;
    }

    public void startChat(String receiverId, String displayName) {
        // The connection id is read fresh for each request, so it carries whichever hub link the
        // manager holds at that moment.
        OpenSingleChatRequest request = new OpenSingleChatRequest(context, connectionId(), UserSession.userId,
                UserSession.userName, receiverId, displayName);
        request.callback = new OpenSingleChatRequest.OpenSingleChatCallback() {
            @Override
            public void onOpenSingleChatResult(int statusCode, Bundle eventContent, String errorMessage) {
                // The status code is not used; only whether a room bundle came back decides
                // between the window and the toast.
                open(eventContent, errorMessage);
            }
        };
        request.sendOpenSingleChat();
    }

    public void startGroupChat(String roomId, String description, ArrayList<Member> members) {
        OpenDeptChatRequest request = new OpenDeptChatRequest(context, connectionId(), UserSession.userId,
                UserSession.userName, roomId, description, members);
        request.callback = new OpenDeptChatRequest.OpenDeptChatCallback() {
            @Override
            public void onOpenDeptChatResult(int statusCode, Bundle eventContent, String errorMessage) {
                open(eventContent, errorMessage);
            }
        };
        request.sendOpenDeptChat();
    }

    public String connectionId() {
        return ChatRoomManager.getInstance(context).getConnectionId();
    }

    public void open(Bundle room, String error) {
        if (room != null) {
            Intent intent = new Intent(context, ChatWindowActivity.class);
            // Only "ChatRoomID" is passed on to the window; the bundle's other values are not
            // forwarded.
            intent.putExtra("ChatRoomID", room.getString("ChatRoomID"));
            context.startActivity(intent);
        } else {
            // The server's error text is preferred; without one, the generic failure string is
            // shown.
            Toast.makeText(context, error != null ? error : context.getString(com.syriza.cmp.freecall.R.string.fail_startchat),
                    Toast.LENGTH_SHORT).show();
        }
    }
}

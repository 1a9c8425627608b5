/*
 * Confirmation handler that dials the number chosen in a CallHelper dialog, passing the stored id
 * and flag on to the fragment's dialPhoneCall.
 */
package app.chat.ui;

import android.content.Context;

import app.addressbook.CallHelper;

public class CallRetryCallback implements CallHelper.ConfirmCallback {

    public final ChatWindowFragment fragment;
    public final String chatRoomId;
    public final boolean flag;

    public CallRetryCallback(ChatWindowFragment fragment, String chatRoomId, boolean flag) {
        this.fragment = fragment;
        this.chatRoomId = chatRoomId;
        this.flag = flag;
    }

    @Override
    public void onConfirm(Context context, String dialNumber) {
        // dialNumber fills both number positions. fragment.chatRoom is read at confirm time, so it
        // must still be set then.
        fragment.dialPhoneCall(true, dialNumber, "1", true, dialNumber, chatRoomId, fragment.chatRoom.getDisplayName(), flag);
    }

}

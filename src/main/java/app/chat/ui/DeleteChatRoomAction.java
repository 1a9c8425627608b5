/*
 * Carries out the delete choice from a chat room's long-press dialog by first asking for
 * confirmation and then sending a delete request for that room. Before sending, it checks the chat
 * connection and replaces any open dialog on the fragment with a loading spinner. It then builds
 * the request from the room's fields, the current session user and the room's member names.
 * DeleteRoomResultCallback handles the answer and closes the spinner, which it finds in the
 * fragment's dialog field.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import api.MessageDeleteRequest;
import app.chat.ChatRoomManager;
import app.config.UserSession;
import app.model.ContactItem;
import app.model.ChatStore;
import app.ui.ChoiceDialog;
import app.ui.LoadingDialog;

import com.syriza.cmp.freecall.R;

public class DeleteChatRoomAction implements ChoiceDialog.OnChoiceListener {
    public final ChatRoomFragment fragment;
    public final ContactItem room;

    public DeleteChatRoomAction(ChatRoomFragment fragment, ContactItem room) {
        this.fragment = fragment;
        this.room = room;
    }

    @Override
    public void onChoiceSelected(int item) {
        // Any other choice id does nothing.
        if (item == R.id.action_delete) {
            new AlertDialog.Builder(fragment.getActivity())
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.alert_deletechatroom)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatRoomFragment f = fragment;
                        ContactItem room = DeleteChatRoomAction.this.room;
                        FragmentActivity fa = f.getActivity();
                        // If the connection check fails, no request is sent and a short failure
                        // toast is shown instead.
                        if (ChatRoomManager.ensureConnected(fa)) {
                            // An open dialog is dismissed first so the spinner replaces it rather
                            // than stacking on it; the spinner stays in f.dialog so the result
                            // callback can dismiss it.
                            if (f.dialog != null) {
                                f.dialog.dismiss();
                            }

                            f.dialog = LoadingDialog.createSpinnerDialog(f.getActivity());
                            MessageDeleteRequest request = new MessageDeleteRequest(
                                f.getActivity(),
                                ChatRoomManager.getInstance(fa).getConnectionId(),
                                room.groupId,
                                UserSession.userId,
                                UserSession.userName,
                                room.displayName,
                                ChatStore.getMembersWithNames(room.groupId, UserSession.userId, UserSession.userName),
                                room.isOfficial,
                                room.type,
                                room.alias);
                            request.listener = new DeleteRoomResultCallback(f);
                            request.errorResId = R.string.fail_deletechatroom;
                            request.submit();
                        }
                        else {
                            Toast.makeText(fa, R.string.fail_deletechatroom, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }
    }
}

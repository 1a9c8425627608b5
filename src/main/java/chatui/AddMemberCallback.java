/*
 * Overrides one hook of ChatFragmentListener to finish the invite flow on the
 * AddChatMemberFragment that the base class keeps.
 */
package chatui;

import android.os.Bundle;
import android.widget.Toast;

import app.chat.ui.ChatFragmentListener;

import com.syriza.cmp.chat.AddChatMemberFragment;

/**
 * The reply to inviting members into a room: closes the spinner, then shows the error or returns
 * the room id to the picker's caller.
 */
public class AddMemberCallback extends ChatFragmentListener {

    public AddMemberCallback(AddChatMemberFragment fragment) {
        super(fragment);
    }

    @Override
    public void onAddMemberResult(int statusCode, Bundle result, String error) {
        // The spinner closes on every reply, whether it carries an error or a success.
        AddChatMemberFragment.dismissProgress(fragment);
        if (error != null) {
            // A detached fragment has no activity, so the error toast is skipped in that case.
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        } else if (statusCode == 200 && result != null && result.getString("ChatRoomID") != null) {
            AddChatMemberFragment.finishWithResult(fragment, result.getString("ChatRoomID"));
        }
    }
}

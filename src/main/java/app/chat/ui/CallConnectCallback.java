/*
 * Reacts to a person lookup made before calling from a chat window. All the work is in
 * onPersonFailed: a missing person is reported as a server or connection error, and otherwise VoIP
 * rights, app registration and account state decide whether to dial, ask for confirmation through
 * CallRetryCallback, or explain why no call is possible.
 */
package app.chat.ui;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.addressbook.CallHelper;
import app.config.UserSession;
import app.model.ContactItem;
import freecall.api.QueryPersonRequest;
import app.model.ContactRecord;

public class CallConnectCallback implements QueryPersonRequest.PersonWithErrorListener {

    public final ChatWindowFragment fragment;
    public final String chatRoomId;
    public final boolean notifyEnabled;

    public CallConnectCallback(ChatWindowFragment fragment, String chatRoomId, boolean notifyEnabled) {
        this.fragment = fragment;
        this.chatRoomId = chatRoomId;
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * Does nothing, because every outcome, including a found person, is handled in onPersonFailed.
     */
    @Override
    public void onPerson(Context context, ContactRecord person) {
    }

    @Override
    public void onPersonFailed(Context context, ContactRecord person, String errorMessage) {
        // The dialog is dismissed before the isDestroyed check, so it closes even when the
        // fragment is gone and nothing else is shown.
        fragment.dismissProgressDialog();
        if(fragment.isDestroyed){
            return;
        }
        if(person == null){
            // With a server error message the toast reads the server-error text, then the message,
            // then the reopen-page text. Without a message it uses the connect-failed text
            // instead.
            if(errorMessage != null){
                Toast.makeText(context, context.getString(R.string.error_message_server_error) + errorMessage + context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(context, context.getString(R.string.error_message_connect_failed) + context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
            }
        }
        else{
            String chatRoomId = this.chatRoomId;
            boolean notifyEnabled = this.notifyEnabled;
            ContactItem chatRoom = fragment.chatRoom;
            // With no chat room on the fragment nothing is shown, since the display name for the
            // call comes from it.
            if(chatRoom != null){
                // Calls go out only for a person who can use VoIP and has registered the app. With
                // an effective account the number is dialed directly, otherwise the user confirms
                // first.
                if(person.canUseVoip){
                    if(person.registeredApp){
                        if(person.effectiveAccount){
                            fragment.dialPhoneCall(true, chatRoomId, "1", true, chatRoomId, person.accountId, chatRoom.getDisplayName(), notifyEnabled);
                        }
                        else{
                            // The person's accountId goes into CallRetryCallback's chatRoomId
                            // field. onConfirm passes that field in the same argument position
                            // that accountId takes in the direct dial above.
                            CallRetryCallback retryListener = new CallRetryCallback(fragment, person.accountId, notifyEnabled);
                            CallHelper.showNotEffectiveDialog(fragment.getActivity(), chatRoomId, UserSession.userId, retryListener, false);
                        }
                    }
                    else{
                        CallHelper.showNotInUseDialog(fragment.getActivity(), chatRoomId, UserSession.userId, null);
                    }
                }
                else{
                    Toast.makeText(fragment.getActivity(), R.string.freecalll_call_no_authorized_another, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}

/*
 * Handles the open-single-chat response for AddChatMemberFragment. It closes the fragment's
 * progress dialog, shows a server error as a toast, and on HTTP 200 passes the returned ChatRoomID
 * to finishWithChatRoom.
 */
package app.chat.ui;

import android.os.Bundle;
import android.widget.Toast;

import api.OpenSingleChatRequest;

public class CreateChatRoomCallback implements OpenSingleChatRequest.OpenSingleChatCallback {

    public final AddChatMemberFragment listFragment;

    public CreateChatRoomCallback(AddChatMemberFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void onOpenSingleChatResult(int statusCode, Bundle result, String error) {
        if(listFragment.progressDialog != null){
            listFragment.progressDialog.dismiss();
            // Clearing the field makes a repeated callback skip the dismiss.
            listFragment.progressDialog = null;
        }
        if(error != null){
            if(listFragment.getActivity() != null){
                Toast.makeText(listFragment.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }
        else{
            if(statusCode == 200 && result != null){
                String chatRoomId = result.getString("ChatRoomID");
                // A 200 response without ChatRoomID leaves the fragment open and shows no message.
                if(chatRoomId != null){
                    listFragment.finishWithChatRoom(chatRoomId);
                }
            }
        }
    }

}

/*
 * Refreshes the AddChatMemberFragment suggestion list when a status result names a user who is
 * already among the current rows.
 */
package app.chat.ui;

import android.os.Bundle;

import app.ui.ResultCallback;
import app.model.ListItem;

public class UserStatusCallback implements ResultCallback {

    public final AddChatMemberFragment listFragment;

    public UserStatusCallback(AddChatMemberFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void onResult(Bundle result, String message) {
        String userId = result.getString("userid");
        AddChatMemberFragment.SearchAdapter searchAdapter = listFragment.searchAdapter;
        // Only mode 2 with a non-empty userid continues, and any other case returns without
        // touching the adapter.
        if(listFragment.mode != 2 || userId == null || userId.length() == 0) {
            return;
        }
        boolean exists = false;
        for(ListItem item : searchAdapter.currentItems){
            // Only rows of type 4, 3 or 2 count, and ids are matched ignoring case.
            if((item.type == 4 || item.type == 3 || item.type == 2)  && userId.equalsIgnoreCase(item.uId)){
                exists = true;
                break;
            }
        }
        if(exists){
            searchAdapter.suggestionAdapter.notifyDataSetChanged();
        }
    }

}

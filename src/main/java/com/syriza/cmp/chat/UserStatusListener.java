/*
 * Reacts to an update bundle naming a user under "userid" and redraws each list in the owning
 * fragment that shows that user. The suggestion list is checked only while its popup is open and
 * searchMode is 2; the selected member list is checked every time. Each list is redrawn only when
 * the id matches one of its rows, ignoring case.
 */
package com.syriza.cmp.chat;

import app.ui.ResultCallback;

import android.os.Bundle;

import app.model.Member;
import app.model.UserProfile;

/**
 * Refreshes the suggestion list and the selected members when an update for a user arrives
 */
public class UserStatusListener implements ResultCallback {

    public final AddChatMemberFragment panel;

    public UserStatusListener(AddChatMemberFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onResult(Bundle data, String requestKey) {
        String userID = data.getString("userid");
        // update if the popup is open
        if (panel.filterView.isPopupShowing()) {
            // update only non-group status
            AddChatMemberFragment.MentionAdapter suggestion = panel.suggestionAdapter;
            // Only in searchMode 2, and only rows with account type 2, 3 or 4, can trigger a
            // suggestion redraw.
            if (panel.searchMode == 2) {
                if (userID != null && userID.length() > 0) {
                    boolean done = false;
                    // find the member
                    for (UserProfile mem : suggestion.displayedItems) {
                        if (mem.accountType == 4
                                || mem.accountType == 3
                                || mem.accountType == 2) {

                            if (userID.equalsIgnoreCase(mem.userId)) {
                                done = true;
                                break;
                            }
                        }
                    }
                    if (done)
                        suggestion.notifyDataSetChanged();

                }
            }
        }
        // update the selected portion
        AddChatMemberFragment.MemberListAdapter selectedChat = panel.selectedAdapter;
        // Runs even when the popup is closed. A missing or empty userid skips both lists.
        if (userID != null && userID.length() > 0) {
            boolean updated = false;
            for(Member m:selectedChat.members){
                if ( userID.equalsIgnoreCase(m.userId) ) {
                    updated = true;
                    break;
                }
            }

            if (updated )
                selectedChat.notifyDataSetChanged();
        }
    }
}

package com.syriza.cmp.chat;

import android.content.Context;

import app.contact.api.MyFriendListRequest;

import java.util.ArrayList;

import app.model.AddressBookContact;
import app.model.UserProfile;

import app.contacts.ContactTable;

/**
 * A listener for the friend list search
 */
public class MessageSearchCallback implements MyFriendListRequest.MyFriendListCallback {
    public final String query;
    public final AddChatMemberFragment panel;

    public MessageSearchCallback(AddChatMemberFragment panel, String query) {
        this.panel = panel;
        this.query = query;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> messageContacts) {
        if (panel.getView() == null)
            return;

        // if popup is closed, nothing to do
        if (!panel.filterView.isPopupShowing())
            return;

        // Empty or null results clear the suggestions and skip the database save.
        if (messageContacts == null || messageContacts.size() == 0) {
            panel.suggestionAdapter.resetItems();
            return;
        }

        ArrayList<UserProfile> uplist = new ArrayList<>();
        for (AddressBookContact em : messageContacts) {
            // display falls back to the English name when the Chinese name is null. The subtitle
            // joins both names with two spaces.
            String display = em.nameCh == null ? em.nameEng : em.nameCh;
            // dataType "F" gives type 4; any other value, null included, gives type 8.
            int type = "F".equals(em.dataType) ? 4 : 8;
            uplist.add(new UserProfile(display, em.campId, em.nameCh + "  " + em.nameEng, em.comName, type));
        }
        // Saved only when query is null, and only after a non-empty result arrived while the popup
        // was open.
        panel.suggestionAdapter.setItems(uplist);

        // save to DB
        if (query == null)
            new ContactTable(context, 6).insertPhonebookList(messageContacts);

    }
}

/*
 * Turns the friend-list response that TeamMemberListFragment's phone book load asks for into rows
 * for the fragment's drop-down. When the callback was built without a keyword, it also saves the
 * contacts into the ContactTable store that loadPhonebookSuggestions reads, so later loads find
 * them locally.
 */
package com.syriza.cmp.freecall.pelronia;

import android.content.Context;

import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.AddressBookContact;
import app.model.UserProfile;

import java.util.ArrayList;

public class ContactSearchCallback implements MyFriendListRequest.MyFriendListCallback {

    public final TeamMemberListFragment owner;
    public final String keyword;

    public ContactSearchCallback(TeamMemberListFragment owner, String keyword) {
        this.owner = owner;
        this.keyword = keyword;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> contacts) {
        // A response that arrives after the view is gone or the drop-down has closed is dropped.
        if (owner.getView() != null) {
            if (owner.filterView.isPopupShowing()) {

                if (contacts != null && contacts.size() > 0) {
                    ArrayList<UserProfile> items = new ArrayList<>();
                    String dataType;
                    int accountType;
                    for (AddressBookContact contact : contacts) {
                        String userKey = contact.nameCh != null ? contact.nameCh : contact.nameEng;
                        dataType = contact.dataType;
                        // Contacts with dataType "F" become type 4, which SuggestionAdapter draws
                        // with an avatar and the friend icon. Every other contact becomes type 8.
                        accountType = "F".equals(dataType) ? 4 : 8;
                        items.add(new UserProfile(userKey, contact.campId, contact.nameCh
                                + "  " + contact.nameEng, contact.comName, accountType));
                    }

                    owner.suggestionAdapter.setItems(items);

                    // Only the keyword-less request from loadPhonebookSuggestions writes to the
                    // store.
                    if (keyword == null) {
						/*
						 We only want to populate the full contact list
						 NOT individual contacts through a search action by the user.
						 */
                        ContactTable contactTable = new ContactTable(context, 6);
                        contactTable.insertPhonebookList(contacts);

                    }


                } else {
                    // This replaces the loading row only if it is still the current list. Results
                    // already on screen stay.
                    owner.suggestionAdapter.showEmptyResults();
                }
            }
        }
    }
}

/*
 * Feeds a loaded friend list into the suggestion adapter of the edit-group screen. A non-null list
 * replaces the adapter's items. A null result falls back to the adapter's suggestions, but only
 * while the adapter still holds its placeholderList, so a list that has already loaded is kept.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;

import app.contact.api.MyFriendListRequest;
import app.model.AddressBookContact;

import java.util.ArrayList;

public class MemberListCallback implements MyFriendListRequest.MyFriendListCallback {

    public final AddressBookEditGroupMemberActivity activity;

    public MemberListCallback(AddressBookEditGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> items) {
        if(items != null){
            AddressBookEditGroupMemberActivity.SuggestionAdapter adaptor = activity.suggestionAdapter;
            adaptor.items = items;
            adaptor.notifyDataSetChanged();
        } else if(activity.suggestionAdapter.items == activity.suggestionAdapter.placeholderList) { // the default used by adaptor
            activity.suggestionAdapter.setItems(activity.suggestionAdapter.suggestions);
        }
    }
}

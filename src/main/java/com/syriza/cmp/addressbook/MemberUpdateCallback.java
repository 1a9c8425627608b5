/*
 * Handles company employees the same way the friend list callback handles friends. A non-null list
 * replaces the suggestion adapter's items, and a null one swaps in the suggestions only while the
 * placeholder list is still showing. Any info message from the request is shown as a long toast,
 * whether or not items came back.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.CompanyEmployeeListRequest;
import app.model.UserProfile2;

import java.util.ArrayList;

public class MemberUpdateCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {

    public final AddressBookEditGroupMemberActivity activity;

    public MemberUpdateCallback(AddressBookEditGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> items, String info) {
        if(items != null){
            AddressBookEditGroupMemberActivity.SuggestionAdapter adaptor = activity.suggestionAdapter;
            // Assigned directly, so the adapter shows the request's own list object.
            adaptor.items = items;
            adaptor.notifyDataSetChanged();
        } else if(activity.suggestionAdapter.items == activity.suggestionAdapter.placeholderList) {
            activity.suggestionAdapter.setItems(activity.suggestionAdapter.suggestions);
        }

        if(info != null) {
            Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        }
    }
}

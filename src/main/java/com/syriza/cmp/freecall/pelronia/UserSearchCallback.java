/*
 * Receives the online employee search started by performSearch. While the fragment has a view and
 * its drop-down is open, it converts the profiles with toSuggestions and shows them. A null or
 * empty response swaps the loading row for an empty list. Any server message is shown as a long
 * toast.
 */
package com.syriza.cmp.freecall.pelronia;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.CompanyEmployeeListRequest;
import app.model.UserProfile;
import app.model.UserProfile2;

import java.util.ArrayList;

/**
 * Controller that we create to handle responses of profile requests.
 */
public class UserSearchCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {

    public final TeamMemberListFragment owner;

    public UserSearchCallback(TeamMemberListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> userProfiles, String message) {
        if (owner.getView() != null) {
            if (owner.filterView.isPopupShowing()) {
                ArrayList<UserProfile> profileList = owner.toSuggestions(userProfiles);
                // When profiles exist but none are "E", the list is non-null and empty, so
                // setItems invalidates the list.
                if (profileList != null) {
                    owner.suggestionAdapter.setItems(profileList);
                } else {
                    owner.suggestionAdapter.showEmptyResults();
                }

                // The message is shown only when the popup is still open, together with the
                // results.
                if (message != null) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

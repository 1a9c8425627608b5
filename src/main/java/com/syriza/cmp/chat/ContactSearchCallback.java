package com.syriza.cmp.chat;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.CompanyEmployeeListRequest;

import java.util.ArrayList;

import app.model.UserProfile;
import app.model.UserProfile2;

/**
 * A listener for employees partner list
 */
public class ContactSearchCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {

    public final AddChatMemberFragment panel;

    public ContactSearchCallback(AddChatMemberFragment panel) {
        this.panel = panel;
    }

    /**
     * Late responses are dropped once the view is gone or the popup has closed; any error toast is
     * dropped with them.
     */
    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> employees, String error) {
        // ignore if the fragment has been closed
        if (panel.getView() == null)
            return;

        // if popup is closed, nothing to do
        if (!panel.filterView.isPopupShowing())
            return;

        // convert to ChatMembers and add to auto suggestion
        ArrayList<UserProfile> chatMembers = panel.toChatMembers(employees);
        // A null conversion clears the suggestions. The error toast is shown even when results
        // were listed.
        if (chatMembers != null) {
            panel.suggestionAdapter.setItems(chatMembers);
        } else {
            panel.suggestionAdapter.resetItems();
        }
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }

    }
}

package com.syriza.cmp.chat;

import android.content.Context;

import app.contact.api.PartnerEmployeeRequest;

import java.util.ArrayList;

import app.model.UserProfile;
import app.model.UserProfile2;

/**
 * A listener of member query, need to pass the reference to fragment
 */
public class MemberSearchCallback implements PartnerEmployeeRequest.PartnerEmployeeListener {

    public final AddChatMemberFragment panel;

    public MemberSearchCallback(AddChatMemberFragment panel) {
        this.panel = panel;
    }

    /**
     * Processing the result of the member search
     * <p>
     * Creates a select-able item for each partner employee
     */
    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> partnerEmployees) {
        // ignore if the fragment has been closed
        if (panel.getView() == null)
            return;

        // if popup is closed, nothing to do
        if (!panel.filterView.isPopupShowing())
            return;

        ArrayList<UserProfile> results = null;
        // A null or empty list leaves results null and clears the popup.
        if (partnerEmployees != null && partnerEmployees.size() > 0) {

            // nested selectable items
            results = new ArrayList<>();
            // filtered result
            String key;
            for (UserProfile2 pp : partnerEmployees) {
                // key falls back to the English name when the Chinese name is null. Type 10 matches
                // the member rows of the partner directory search.
                key = pp.chineseName == null ? pp.englishName : pp.chineseName;
                results.add(new UserProfile(key, pp.accountId, pp.chineseName + " " + pp.englishName, pp.groupName, 10));
            }
        }

        if (results != null) {
            // show the popup
            panel.suggestionAdapter.setItems(results);
        } else {
            // to disable popup when no results
            panel.suggestionAdapter.resetItems();
        }
    }



}

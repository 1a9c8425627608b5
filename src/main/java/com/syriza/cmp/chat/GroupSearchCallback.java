package com.syriza.cmp.chat;

import android.content.Context;

import com.syriza.cmp.freecall.R;

import app.contact.api.PartnerDirectoryRequest;

import java.util.ArrayList;

import app.model.UserProfile;
import app.model.UserProfile2;

/**
 * A listener for the partner directory search
 */
public class GroupSearchCallback implements PartnerDirectoryRequest.PartnerDirectoryListener {
    public final AddChatMemberFragment panel;
    public final String query;

    public GroupSearchCallback(AddChatMemberFragment panel, String query) {
        this.panel = panel;
        this.query = query;
    }

    /**
     * Processing the result of the search
     * <p>
     * Divides partners into groups and members, each listed under its own header
     * with the count, and creates select-able items
     */
    @Override
    public void onPartnersLoaded(Context context, ArrayList<UserProfile2> partners) {
        if (panel.getView() == null)
            return;

        // if popup is closed, nothing to do
        if (!panel.filterView.isPopupShowing())
            return;

        ArrayList<UserProfile> results = null;

        // results stays null for a null or empty list, which clears the popup below.
        if (partners != null && partners.size() > 0) {

            // nested selectable items
            results = new ArrayList<>();
            // filtered result
            ArrayList<UserProfile> persons = new ArrayList<>();
            ArrayList<UserProfile> groups = new ArrayList<>();
            String key;
            for (UserProfile2 pp : partners) {
                // dataType must be non-null. "E" entries become members and "C" entries become
                // groups, ignoring case; any other dataType is dropped.
                if (pp.dataType.equalsIgnoreCase("E")) {
                    key = pp.chineseName == null ? pp.englishName : pp.chineseName;
                    // key falls back to the English name when the Chinese name is null.
                    persons.add(new UserProfile(key, pp.accountId, pp.chineseName + " " + pp.englishName, pp.officeLocation + " " + pp.companyName, 10));
                } else if (pp.dataType.equalsIgnoreCase("C")) {
                    groups.add(new UserProfile(pp.officeLocation, pp.accountId, pp.officeLocation, pp.companyName, 11, pp));
                }
            }

            // Group
            if (groups.size() > 0) {
                // Groups are listed before members, each under a header that carries its count;
                // for example, 3 groups give a header ending in " (3)".
                key = context.getString(R.string.suggestion_header_group) + " (" + groups.size() + ")";
                results.add(new UserProfile(key, "", 15));
                // groupResults and memberResults are replaced only when that kind is present, so
                // an earlier search's list stays otherwise.
                results.addAll(groups);
                // save to panel
                panel.groupResults = groups;
            }
            // Staff
            if (persons.size() > 0) {
                key = context.getString(R.string.suggestion_header_member) + " (" + persons.size() + ")";
                results.add(new UserProfile(key, "", 13));
                // save to panel
                panel.memberResults = persons;
                results.addAll(persons);
            }
        }

        // If every dataType was neither "E" nor "C", results is an empty list, not null, so setItems
        // gets no rows instead of resetItems being called.
        if (results != null) {
            // show the popup
            panel.suggestionAdapter.setItems(results);
        } else {
            // to disable popup when no results
            panel.suggestionAdapter.resetItems();
        }

    }
}

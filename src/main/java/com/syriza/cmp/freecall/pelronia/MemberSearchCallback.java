/*
 * Turns a partner directory response into a drop-down with sections. A group header of type 15
 * comes first, followed by the groups; then a member header of type 13, followed by the members.
 * Both lists are also stored on the fragment as groupResults and memberResults. onItemClick
 * rebuilds the sections from those fields when a header is tapped. performSearch clears both
 * fields before sending the request, so a search that finds nothing of one kind leaves that field
 * null.
 */
package com.syriza.cmp.freecall.pelronia;

import android.content.Context;

import com.syriza.cmp.freecall.R;

import app.contact.api.PartnerDirectoryRequest;
import app.model.UserProfile;
import app.model.UserProfile2;

import java.util.ArrayList;

/**
 * Builds the partner drop-down. Entries with dataType "E" become members (type 10), "C" become
 * groups (type 11), and all others are dropped.
 */
public class MemberSearchCallback implements PartnerDirectoryRequest.PartnerDirectoryListener {

    public final TeamMemberListFragment owner;
    public final String keyword;

    public MemberSearchCallback(TeamMemberListFragment owner, String keyword) {
        this.owner = owner;
        this.keyword = keyword;
    }

    @Override
    public void onPartnersLoaded(Context context, ArrayList<UserProfile2> userProfiles) {
        if (owner.getView() != null) {
            if (owner.filterView.isPopupShowing()) {
                // This stays null only for a null or empty response. A response with no "E" or "C"
                // entries yields an empty list, which setItems shows as invalidated.
                ArrayList<UserProfile> addressbookList = null;
                if (userProfiles != null && userProfiles.size() > 0) {
                    String address;

                    addressbookList = new ArrayList<>();

                    ArrayList<UserProfile> memberList = new ArrayList<>();
                    ArrayList<UserProfile> groupList = new ArrayList<>();
                    for (UserProfile2 profile : userProfiles) {
                        if (profile.dataType.equalsIgnoreCase("E")) {
                            String displayName = (profile.chineseName == null)
                                    ? profile.englishName : profile.chineseName;
                            address = profile.officeLocation + " " + profile.companyName;

                            memberList.add(new UserProfile(displayName, profile.accountId, profile.chineseName
                                    + " " + profile.englishName, address, 10));

                        } else if (profile.dataType.equalsIgnoreCase("C")) {
                            // The source profile is kept on group rows because onItemClick casts
                            // item.extra to UserProfile2 to request that group's members.
                            groupList.add(new UserProfile(profile.officeLocation, profile.accountId,
                                    profile.officeLocation, profile.companyName,
                                    11, profile));
                        }
                    }

                    if (groupList.size() > 0) {
                        // The header text is the resource string plus the count. For example, with
                        // 3 groups the title ends in " (3)". Types 15 and 13 are the values
                        // onItemClick treats as expanded sections.
                        addressbookList.add(new UserProfile(context
                                .getString(R.string.suggestion_header_group) + " ("
                                + groupList.size() + ")", "", 15));
                        addressbookList.addAll(groupList);
                        // Each result field is set only when its list is non-empty.
                        owner.groupResults = groupList;
                    }
                    if (memberList.size() > 0) {
                        addressbookList.add(new UserProfile(context.getString(R.string.suggestion_header_member)
                                + " (" + memberList.size() + ")", "", 13));
                        owner.memberResults = memberList;
                        addressbookList.addAll(memberList);
                    }
                }

                // showEmptyResults only swaps out the loading row, so a null list never overwrites
                // other content.
                if (addressbookList != null) {
                    owner.suggestionAdapter.setItems(addressbookList);
                } else {
                    owner.suggestionAdapter.showEmptyResults();
                }
            }
        }
    }
}

/*
 * Builds the partner directory search results for AddChatMemberFragment. Entries are split by
 * dataType into member rows and group rows, each section gets a counted header, and the combined
 * list goes to the search adapter. The section lists are also kept on the fragment as groupResults
 * and memberResults.
 */
package app.chat.ui;

import android.content.Context;

import app.contact.api.PartnerDirectoryRequest;
import app.model.ListItem;
import app.model.UserProfile2;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class SuggestionListCallback implements PartnerDirectoryRequest.PartnerDirectoryListener {

    public final AddChatMemberFragment listFragment;
    public final String keyword;

    public SuggestionListCallback(AddChatMemberFragment listFragment, String keyword) {
        this.listFragment = listFragment;
        this.keyword = keyword;
    }

    @Override
    public void onPartnersLoaded(Context context, ArrayList<UserProfile2> entries) {
        // No view means the fragment's layout is gone, so the results are dropped.
        if(listFragment.getView() != null) {
            ArrayList<ListItem> items = null;
            ArrayList<ListItem> memberEntries = null;
            if (entries != null && entries.size() > 0) {
                items = new ArrayList<ListItem>();
                memberEntries = new ArrayList<ListItem>();
                ArrayList<ListItem> groupEntries = new ArrayList<ListItem>();
                // "E" entries are listed as members, "C" entries as groups
                for (UserProfile2 mItem : entries) {
                    // Entries whose dataType is neither E nor C are skipped.
                    if (mItem.dataType.equalsIgnoreCase("E")) {
                        String text = (mItem.chineseName != null) ? mItem.chineseName : mItem.englishName;
                        String suggestionText = mItem.chineseName + " " + mItem.englishName;
                        String desc = mItem.officeLocation + " " + mItem.companyName;
                        ListItem listItem = new ListItem(text, mItem.accountId, suggestionText, desc, 10);
                        memberEntries.add(listItem);
                    } else if (mItem.dataType.equalsIgnoreCase("C")) {
                        String text = mItem.officeLocation;
                        String suggestionText = mItem.officeLocation;
                        String desc = mItem.companyName;
                        // Group items also carry the source UserProfile2, unlike member items.
                        ListItem listItem = new ListItem(text, mItem.accountId, suggestionText, desc, 11, mItem);
                        groupEntries.add(listItem);
                    }
                }

                // Groups come first. With 2 groups and 3 members, the list is a header ending in
                // (2), the 2 groups, a header ending in (3), then the 3 members, for 7 rows in
                // all.
                if (groupEntries.size() > 0) {
                    String hText = context.getString(R.string.suggestion_header_group) + " (" + groupEntries.size() + ")";
                    ListItem hItem = new ListItem(hText, "", 15);
                    items.add(hItem);
                    items.addAll(groupEntries);

                    // Each fragment field is replaced only when its section has entries, so an
                    // empty section leaves the previous value in place.
                    listFragment.groupResults = groupEntries;
                }
                if (memberEntries.size() > 0) {
                    String hText = context.getString(R.string.suggestion_header_member) + " (" + memberEntries.size() + ")";
                    ListItem hItem = new ListItem(hText, "", 13);
                    items.add(hItem);
                    listFragment.memberResults = memberEntries;
                    items.addAll(memberEntries);
                }
            }
            // If the response had entries but none were E or C, items is an empty, non-null list.
            // It is then set on the adapter, and resetItems is not called.
            if (items != null) {
                AddChatMemberFragment.SearchAdapter searchAdapter = listFragment.searchAdapter;
                searchAdapter.currentItems = items;
                searchAdapter.suggestionAdapter.setItems(items);
            } else {
                listFragment.searchAdapter.resetItems();
            }
        }
    }

}

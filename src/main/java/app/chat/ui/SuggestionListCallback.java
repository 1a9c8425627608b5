package app.chat.ui;

import android.content.Context;

import app.contact.api.PartnerDirectoryRequest;
import app.model.ListItem;
import app.model.MemberItem;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

/**
 * Fills the search list from a partner directory query and groups results under counted section
 * headers.
 */
public class SuggestionListCallback implements PartnerDirectoryRequest.PartnerDirectoryListener {

    public final AddChatMemberFragment listFragment;
    public final String keyword;

    public SuggestionListCallback(AddChatMemberFragment listFragment, String keyword) {
        this.listFragment = listFragment;
        this.keyword = keyword;
    }

    @Override
    public void onPartnersLoaded(Context context, ArrayList<MemberItem> entries) {
        // Results that arrive after the view is gone are ignored.
        if(listFragment.getView() != null) {
            ArrayList<ListItem> items = null;
            ArrayList<ListItem> memberEntries = null;
            if (entries != null && entries.size() > 0) {
                items = new ArrayList<ListItem>();
                memberEntries = new ArrayList<ListItem>();
                ArrayList<ListItem> groupEntries = new ArrayList<ListItem>();
                // "E" entries are listed as members, "C" entries as groups
                for (MemberItem mItem : entries) {
                    // The comparison ignores case, so "e" and "c" match too. Entries of any other
                    // type are skipped.
                    if (mItem.type.equalsIgnoreCase("E")) {
                        String text = (mItem.name != null) ? mItem.name : mItem.englishName;
                        String suggestionText = mItem.name + " " + mItem.englishName;
                        String desc = mItem.title + " " + mItem.subtitle;
                        ListItem listItem = new ListItem(text, mItem.userId, suggestionText, desc, 10);
                        memberEntries.add(listItem);
                    } else if (mItem.type.equalsIgnoreCase("C")) {
                        String text = mItem.title;
                        String suggestionText = mItem.title;
                        String desc = mItem.subtitle;
                        // Group items also carry the source MemberItem, unlike member items.
                        ListItem listItem = new ListItem(text, mItem.userId, suggestionText, desc, 11, mItem);
                        groupEntries.add(listItem);
                    }
                }

                // Groups always come before members, each section preceded by a header item (type
                // 15 for groups, 13 for members). For example, three groups give "<label> (3)".
                if (groupEntries.size() > 0) {
                    String hText = context.getString(R.string.suggestion_header_group) + " (" + groupEntries.size() + ")";
                    ListItem hItem = new ListItem(hText, "", 15);
                    items.add(hItem);
                    items.addAll(groupEntries);

                    // groupResults and memberResults are replaced only when their section is
                    // non-empty, so an empty section leaves the previous value in place.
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
            // items is non-null whenever entries was non-empty, even if no entry was "E" or "C".
            // In that case an empty list is shown instead of a reset.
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

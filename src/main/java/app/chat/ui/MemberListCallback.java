/*
 * Fills AddChatMemberFragment's search list from a friend-list response. A null keyword marks the
 * unfiltered list: firstChatRoom goes at the top and the friends are saved into a ContactTable.
 * With a keyword the rows are shown as they are. Empty results show just firstChatRoom for the
 * unfiltered case and reset the adapter for a search.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;

import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.AddressBookContact;
import app.model.ListItem;

import java.util.ArrayList;

public class MemberListCallback implements MyFriendListRequest.MyFriendListCallback {

    public final AddChatMemberFragment listFragment;
    public final String keyword;

    public MemberListCallback(AddChatMemberFragment listFragment, String keyword) {
        this.listFragment = listFragment;
        this.keyword = keyword;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> myFriends) {
        View root = listFragment.getView();
        // Results are dropped when the fragment has no view.
        if(root != null){
            if(myFriends != null && myFriends.size() > 0){
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for(AddressBookContact item : myFriends){
                    String text = (item.nameCh != null) ? item.nameCh : item.nameEng;
                    // Type is 4 when dataType is "F" (a friend), otherwise 8, which includes a null
                    // dataType.
                    int ct = ("F".equals(item.dataType)) ? 4 : 8;
                    // The two names are joined with two spaces, and a null name is written as the
                    // text null.
                    String suggestionText = item.nameCh + "  " + item.nameEng;
                    ListItem lItem = new ListItem(text, item.campId, suggestionText, item.comName, ct);
                    items.add(lItem);
                }

                if(keyword == null){
                    if(listFragment.firstChatRoom != null){
                        // Index 0 puts the stored first room ahead of every friend row.
                        items.add(0, listFragment.firstChatRoom);
                    }
                    AddChatMemberFragment.SearchAdapter searchAdapter = listFragment.searchAdapter;
                    searchAdapter.currentItems = items;
                    searchAdapter.suggestionAdapter.setItems(items);

                    ContactTable contactTable = new ContactTable(context, 6);
                    // Only the unfiltered list is cached locally, so search results are not
                    // written to the stored contacts.
                    contactTable.insertPhonebookList(myFriends);
                }
                else{
                    AddChatMemberFragment.SearchAdapter searchAdapter = listFragment.searchAdapter;
                    searchAdapter.currentItems = items;
                    searchAdapter.suggestionAdapter.setItems(items);
                }
            }
            else{
                if(keyword == null){
                    // With no friends, the list holds only firstChatRoom, or is empty when that is
                    // null, and it still replaces currentItems.
                    ArrayList<ListItem> items = new ArrayList<ListItem>();
                    if(listFragment.firstChatRoom != null){
                        items.add(listFragment.firstChatRoom);
                    }
                    AddChatMemberFragment.SearchAdapter searchAdapter = listFragment.searchAdapter;
                    searchAdapter.currentItems = items;
                    searchAdapter.suggestionAdapter.setItems(items);
                }
                else{
                    listFragment.searchAdapter.resetItems();
                }
            }
        }
    }

}

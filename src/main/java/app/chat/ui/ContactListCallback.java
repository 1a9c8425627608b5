/*
 * Turns a loaded list of partner employees into type-10 ListItem rows and puts them into the
 * AddChatMemberFragment's search adapter. If nothing came back, it resets the adapter instead.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;

import app.contact.api.PartnerEmployeeRequest;
import app.model.ListItem;
import app.model.UserProfile2;

import java.util.ArrayList;

public class ContactListCallback implements PartnerEmployeeRequest.PartnerEmployeeListener {

    public final AddChatMemberFragment listFragment;

    public ContactListCallback(AddChatMemberFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> entries) {
        View root = listFragment.getView();
        // A null view means the fragment has no layout, and the results are dropped.
        if(root != null){
            ArrayList<ListItem> items = null;
            if(entries != null && entries.size() > 0){
                items = new ArrayList<ListItem>();
                for(UserProfile2 mItem : entries){
                    String text = (mItem.chineseName != null) ? mItem.chineseName : mItem.englishName;
                    // String concatenation writes a null name as the text null, so suggestionText
                    // can contain it, while the display text falls back to englishName.
                    String suggestionText = mItem.chineseName + " " + mItem.englishName;
                    ListItem listItem = new ListItem(text, mItem.accountId, suggestionText, mItem.groupName, 10);
                    items.add(listItem);
                }
            }
            // items stays null for both a null list and an empty list, and either case resets the
            // adapter.
            if(items != null){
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

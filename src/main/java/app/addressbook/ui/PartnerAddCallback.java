/*
 * Stores the refreshed friend list after a partner is added, confirms the add and closes the
 * search screen. The success toast and the close happen even when the list came back null.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.AddressBookContact;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class PartnerAddCallback implements MyFriendListRequest.MyFriendListCallback {

    /**
     * Used only to reach and finish its host activity once the list has loaded.
     */
    public final AddressBookSearchFragment fragment;

    public PartnerAddCallback(AddressBookSearchFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> items) {
        if (items != null) {
            // A non-null list is written to the phonebook table; a null list skips the write but
            // still shows the toast.
            ContactTable table = new ContactTable(context, 6);
            table.insertPhonebookList(items);
        }

        Toast.makeText(context, R.string.addressbook_personal_add_success, Toast.LENGTH_SHORT).show();

        // The fragment may already be detached when the callback arrives, so the activity is
        // finished only if it is still there.
        if(fragment.getActivity() != null){
            fragment.getActivity().finish();
        }
    }

}

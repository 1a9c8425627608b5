/*
 * Saves a freshly loaded friend list into the local phonebook table and confirms the update.
 * PartnerSaveCallback uses it after a successful add.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.AddressBookContact;

import com.syriza.cmp.addressbook.AddressBookSearchFragment;
import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class PartnerUpdateCallback implements MyFriendListRequest.MyFriendListCallback {

    /**
     * The fragment argument is not stored; the callback works only with the Context it is given.
     */
    public PartnerUpdateCallback(AddressBookSearchFragment partner){}

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> items) {

        // A null list skips the table write, but the success toast below is still shown.
        if (items != null) {
            ContactTable table = new ContactTable(context, 6);
            table.insertPhonebookList(items);
        }

        Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
    }

}

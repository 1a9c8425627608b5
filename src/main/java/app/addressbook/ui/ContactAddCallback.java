/*
 * Finishes an add-to-personal-phonebook flow for AddressGroupMemberActivity. When the refreshed
 * friend list arrives, it is written into the local ContactTable. A short success toast is then
 * shown and the activity closes.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.MyFriendListRequest;
import database.CallDatabaseHelper;
import app.contacts.ContactTable;
import app.model.AddressBookContact;
import com.syriza.cmp.addressbook.AddressGroupMemberActivity;
import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class ContactAddCallback implements MyFriendListRequest.MyFriendListCallback {

    public final AddressGroupMemberActivity activity;

    public ContactAddCallback(AddressGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> phonebookList) {

        // A null list skips the database write, but the success toast and finish below still run.
        // The screen therefore closes whenever this callback fires.
        if (phonebookList != null) {
            CallDatabaseHelper dbHelper = new ContactTable(context, 6);
            ((ContactTable) dbHelper).insertPhonebookList(phonebookList);
        }

        Toast.makeText(context, R.string.addressbook_personal_add_success, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}

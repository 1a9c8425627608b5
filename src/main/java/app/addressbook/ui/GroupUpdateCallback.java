/*
 * Reacts to a remove-contact request for a group detail fragment. On success it deletes the local
 * ContactTable rows whose PhonebookId equals the group's employeeId, shows a success toast and
 * finishes the activity. On failure it only shows a failure toast.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import database.CallDatabaseHelper;
import app.contact.api.RemoveContactRequest.RemoveContactListener;
import app.contacts.ContactTable;
import com.syriza.cmp.addressbook.AddressBookGroupDetailFragment;
import com.syriza.cmp.freecall.R;

public class GroupUpdateCallback implements RemoveContactListener {

    public final AddressBookGroupDetailFragment target;

    public GroupUpdateCallback(AddressBookGroupDetailFragment target) {
        this.target = target;
    }

    @Override
    public void onComplete(Context context, boolean success) {
        if (success) {
            CallDatabaseHelper helper = new ContactTable(context, 6);
            String _phonebookId = target.group.employeeId;
            // A null employeeId skips the local delete but still reports success and closes the
            // screen.
            if (_phonebookId != null) {
                helper.delete("PhonebookId=?",
                        new String[]{_phonebookId});
            }
            // The finish that follows casts context to Activity, so this callback needs an
            // Activity context.
            Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
        }
        else {
            Toast.makeText(context, R.string.update_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

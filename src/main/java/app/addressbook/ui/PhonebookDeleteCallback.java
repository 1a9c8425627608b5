/*
 * Completes a phonebook delete started by PhonebookSubmitListener. On success it removes the local
 * ContactTable rows whose PhonebookId equals the number given at construction. It then shows a
 * success toast on the fragment's activity and finishes that activity. On failure it shows a
 * failure toast and leaves the screen open.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import database.CallDatabaseHelper;
import app.contact.api.DeletePhonebookRequest;
import app.contacts.ContactTable;
import com.syriza.cmp.freecall.R;

public class PhonebookDeleteCallback implements DeletePhonebookRequest.DeletePhonebookListener {

    public final ContactDetailFragment controller;
    public final String number;

    public PhonebookDeleteCallback(ContactDetailFragment controller, String number) {
        this.controller = controller;
        this.number     = number;
    }

    @Override
    public void onComplete(Context context, boolean success) {
        if (success) {
            CallDatabaseHelper helper = new ContactTable(context, 6);
            String _phonebookId = number;
            // A null number skips the local delete but still reports success and closes the
            // screen.
            if (_phonebookId != null) {
                helper.delete("PhonebookId=?",
                        new String[]{_phonebookId});
            }
            // The toasts use controller.activity, not the context passed to the callback.
            Toast.makeText(controller.activity, R.string.delete_success, Toast.LENGTH_SHORT).show();
            controller.activity.finish();
        }
        else {
            Toast.makeText(controller.activity, R.string.delete_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

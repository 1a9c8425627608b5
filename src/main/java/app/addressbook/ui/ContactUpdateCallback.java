/*
 * When a phonebook update succeeds, closes the edit screen and returns the activity's contact
 * under the AddressBookContact class name, together with "update" set to true. When it fails, only
 * a toast is shown and the screen stays open.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookEditContactActivity;
import app.contact.api.UpdatePhonebookApi;
import app.model.AddressBookContact;
import com.syriza.cmp.freecall.R;

public class ContactUpdateCallback implements UpdatePhonebookApi.UpdatePhonebookListener {

    public final AddressBookEditContactActivity activity;
    public ContactUpdateCallback(AddressBookEditContactActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onUpdateResult(Context context, boolean isSuccess) {
        if (isSuccess) {
            Toast.makeText(activity.getApplicationContext(), R.string.update_success, Toast.LENGTH_SHORT).show();
            AddressBookContact contact = activity.contact;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("update", true);
            // The contact is read from the activity when the callback runs, so the caller receives
            // its state at that moment. putExtra with an object requires it to be Serializable or
            // Parcelable.
            returnIntent.putExtra(AddressBookContact.class.getName(), contact);
            // The same RESULT_FIRST_USER + 2 code and host activity field that
            // ContactNameSavedCallback uses.
            activity.activity.setResult(Activity.RESULT_FIRST_USER + 2, returnIntent);
            activity.activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.update_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Handles the reply to adding a phonebook entry from the edit-contact screen. A non-empty result
 * is taken as the new entry's id and stored on the activity's contact, and the screen then closes
 * with a result. A null or empty result keeps the screen open and shows a failure toast.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookEditContactActivity;
import app.contact.api.AddPhonebookRequest;
import com.syriza.cmp.freecall.R;

public class ContactNameSavedCallback implements AddPhonebookRequest.AddPhonebookListener {

    public final AddressBookEditContactActivity activity;
    public ContactNameSavedCallback(AddressBookEditContactActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onNameResult(Context context, String result) {
        if (result != null && !result.isEmpty()) {
            activity.contact.phonebookId = result;
            Toast.makeText(activity.getApplicationContext(), R.string.add_success, Toast.LENGTH_SHORT).show();
            AddressBookEditContactActivity addrActivity = activity;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("update", true);
            // The result code is RESULT_FIRST_USER + 2, which is 3 because RESULT_FIRST_USER is 1.
            // It is set on the edit activity's activity field, with an "update" extra of true, the
            // same code ContactUpdateCallback uses.
            addrActivity.activity.setResult(Activity.RESULT_FIRST_USER + 2, returnIntent);
            addrActivity.activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.add_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Finishes a single, unchained delete. Whatever the outcome, it dismisses the progress dialog,
 * shows a toast with owner.scrollOffset as the deleted count and ends the action mode. On success
 * it first passes the batch size to addScrollOffset and always reloads the contacts.
 */
package app.addressbook.ui;

import android.content.Context;
import android.view.ActionMode;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.freecall.R;

import app.contact.api.RemoveContactRequest;

import java.util.ArrayList;

/**
 * Callback for a single contact delete request; reports the deleted count and
 * reloads the contacts.
 */
public class ContactDeleteResultCallback implements RemoveContactRequest.RemoveContactListener {

    public final AddressBookPersonalFragment owner;
    public final ArrayList contacts;
    public final ActionMode actionMode;

    public ContactDeleteResultCallback(AddressBookPersonalFragment owner,
                                        ArrayList contacts,
                                        ActionMode actionMode) {
        this.owner = owner;
        this.contacts = contacts;
        this.actionMode = actionMode;
    }

    @Override
    public void onComplete(Context context, boolean success) {
        if (success) {
            AddressBookPersonalFragment.addScrollOffset(owner, contacts.size());
            owner.progressDialog.dismiss();
            // Toast duration 1 is Toast.LENGTH_LONG, and the count is appended directly after the
            // delete_count text.
            Toast.makeText(context, context.getString(R.string.delete_count) + owner.scrollOffset, 1).show();
            actionMode.finish();
            owner.reloadContacts();
        } else {
            owner.progressDialog.dismiss();
            Toast.makeText(context, context.getString(R.string.delete_fail) + " " + context.getString(R.string.delete_count) + owner.scrollOffset, 1).show();
            actionMode.finish();
            // After a failure the list is reloaded only when the shown count is above 0.
            if (owner.scrollOffset > 0) {
                owner.reloadContacts();
            }
        }
    }
}

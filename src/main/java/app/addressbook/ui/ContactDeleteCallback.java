/*
 * Handles the result of one delete request in a chained deletion. Each success passes this batch's
 * size to addScrollOffset on the owning fragment. If group ids remain, it then starts the next
 * step through runBatchAction. If none remain, it closes the progress dialog, reports
 * owner.scrollOffset as the deleted count, ends the action mode and reloads. A failure stops the
 * chain at once.
 */
package app.addressbook.ui;

import android.content.Context;
import android.view.ActionMode;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.freecall.R;

import app.contact.api.DeletePhonebookRequest;

import java.util.ArrayList;

/**
 * Callback for a contact delete request. On success it adds the deleted count and
 * either finishes or continues with the remaining batch; on failure it reports the
 * count deleted so far.
 */
public class ContactDeleteCallback implements DeletePhonebookRequest.DeletePhonebookListener {

    public final AddressBookPersonalFragment owner;
    public final ArrayList contacts;
    public final ArrayList groupIds;
    public final ActionMode actionMode;

    public ContactDeleteCallback(AddressBookPersonalFragment owner,
                                  ArrayList contacts,
                                  ArrayList groupIds,
                                  ActionMode actionMode) {
        this.owner = owner;
        this.contacts = contacts;
        this.groupIds = groupIds;
        this.actionMode = actionMode;
    }

    @Override
    public void onComplete(Context context, boolean success) {
        if (success) {
            AddressBookPersonalFragment.addScrollOffset(owner, contacts.size());
            // An empty groupIds list means nothing is left to delete, so this success finishes the
            // whole operation.
            if (groupIds.size() == 0) {
                owner.progressDialog.dismiss();
                Toast.makeText(context, context.getString(R.string.delete_count) + owner.scrollOffset, 1).show();
                actionMode.finish();
                owner.reloadContacts();
            } else {
                AddressBookPersonalFragment.runBatchAction(owner, context, actionMode, groupIds);
            }
        } else {
            owner.progressDialog.dismiss();
            Toast.makeText(context, context.getString(R.string.delete_fail) + " " + context.getString(R.string.delete_count) + owner.scrollOffset, 1).show();
            actionMode.finish();
            // The list is reloaded only if earlier steps deleted something; with a count of 0 the
            // list is unchanged.
            if (owner.scrollOffset > 0) {
                owner.reloadContacts();
            }
        }
    }
}

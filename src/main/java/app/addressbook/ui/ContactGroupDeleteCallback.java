/*
 * Handles the outcome of a contact group delete request for the group list screen. On success it
 * asks the activity to reload its groups; on failure it shows a short delete-failed toast.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.DeleteGroupRequest;

import com.syriza.cmp.addressbook.AddressBookContactGroupActivity;
import com.syriza.cmp.freecall.R;

public class ContactGroupDeleteCallback implements DeleteGroupRequest.DeleteGroupListener {

    /**
     * The group list activity that is refreshed after a successful delete and that hosts the
     * failure toast.
     */
    public final AddressBookContactGroupActivity activity;

    public ContactGroupDeleteCallback(AddressBookContactGroupActivity activity){
        this.activity = activity;
    }

    @Override
    public void onComplete(Context context, boolean success) {
        if(success){
            activity.loadGroups();
        }else{
            Toast.makeText(activity, R.string.delete_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Shows a long toast with the result of an add-contact request, and on success first calls
 * refreshMenu(false) on the group detail fragment.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.contact.api.AddContactApi;

import com.syriza.cmp.addressbook.AddressBookGroupDetailFragment;
import com.syriza.cmp.freecall.R;

public class AddResultCallback implements AddContactApi.AddContactListener{
    public final AddressBookGroupDetailFragment fragment;
    public final Activity activity;

    public AddResultCallback(AddressBookGroupDetailFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * The context argument is ignored, so both message strings come from the stored activity's
     * resources and the toast is shown on that activity.
     */
    public void onAddResult(Context context, boolean status) {
        String message;

        if (status) {
            message = activity.getResources().getString(R.string.add_success);
            fragment.refreshMenu(false);
        } else {
            message = activity.getResources().getString(R.string.add_fail);
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Handles the result of an add-contact call for a detail fragment. On success it requests the
 * friend list again and hands the result to ContactImportCallback2 for local storage. It then
 * toggles the fragment's favorite state and rebuilds the options menu. In either case a long toast
 * shows the success or failure string.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.contact.api.AddContactApi;
import app.contact.api.MyFriendListRequest;
import com.syriza.cmp.addressbook.AddressBookDetailFragment;
import com.syriza.cmp.freecall.R;

public class AddResultCallback2 implements AddContactApi.AddContactListener {

    public final AddressBookDetailFragment fragment;
    public final Activity activity;

    public AddResultCallback2(AddressBookDetailFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onAddResult(Context context, boolean success) {
        String _msg;
        if (success) {
            // The request uses the fragment's companyId and currentUserCampId.
            MyFriendListRequest request = new MyFriendListRequest(context,
                    fragment.companyId, fragment.currentUserCampId, null, false);
            request.listener = new ContactImportCallback2(fragment);
            request.sendRequest();

            fragment.toggleFavorite(context);
            _msg = activity.getResources().getString(R.string.add_success);
            // Rebuilds the options menu after the favorite toggle so that the menu is recreated
            // for the new state.
            activity.invalidateOptionsMenu();
        } else {
            _msg = activity.getResources().getString(R.string.add_fail);
        }
        Toast.makeText(activity, _msg, Toast.LENGTH_LONG).show();

    }
}

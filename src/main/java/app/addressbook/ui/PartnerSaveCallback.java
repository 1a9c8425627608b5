/*
 * Reacts to the result of adding a contact. On success it requests the full friend list again with
 * the search fragment's company and user ids, and PartnerUpdateCallback saves that list and
 * confirms. On failure it shows an update-failed toast.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.AddContactApi;
import app.contact.api.MyFriendListRequest;

import com.syriza.cmp.addressbook.AddressBookSearchFragment;
import com.syriza.cmp.freecall.R;

public class PartnerSaveCallback implements AddContactApi.AddContactListener {

    /**
     * Supplies the company and user ids used to build the friend list request.
     */
    public final AddressBookSearchFragment partner;

    public PartnerSaveCallback(AddressBookSearchFragment partner){
        this.partner = partner;
    }

    @Override
    public void onAddResult (Context context, boolean success) {
        if (success) {
            // refresh my friend list.
            MyFriendListRequest request = new MyFriendListRequest(context, partner.companyId, partner.userCampId, null, true);
            // Must be set before sendRequest so the loaded list reaches PartnerUpdateCallback.
            request.listener = new PartnerUpdateCallback(partner);
            request.sendRequest();

        } else {
            Toast.makeText(context, R.string.update_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

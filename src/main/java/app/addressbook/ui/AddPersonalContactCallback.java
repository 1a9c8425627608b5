package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.addressbook.SearchFragment;
import com.syriza.cmp.freecall.R;

import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.AddressBookContact;

import java.util.ArrayList;

/**
 * Callback for adding personal contacts from SearchFragment.
 * Saves the returned contact list to the DB, shows the "added" toast and
 * finishes the activity.
 */
public class AddPersonalContactCallback implements MyFriendListRequest.MyFriendListCallback {

    public final SearchFragment fragment;

    public AddPersonalContactCallback(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> result) {
        // A null result skips the DB write, but the success toast and finish still happen.
        if (result != null) {
            new ContactTable(context, 6).insertPhonebookList(result);
        }
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, R.string.addressbook_personal_add_success, 0).show();
        // getActivity() is null once the fragment is detached, so finish is skipped then.
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }
}

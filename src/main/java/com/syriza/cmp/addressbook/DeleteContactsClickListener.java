/*
 * Handles the confirm button of the delete dialog in the search list's multi-select mode. It
 * deletes the selected employees through ContactTable and, if any rows were removed, ends the
 * action mode, reloads the list adapter with the top-level employees and shows delete_success.
 * Otherwise it shows delete_fail.
 */
package com.syriza.cmp.addressbook;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import app.contacts.ContactTable;

import java.util.ArrayList;

public class DeleteContactsClickListener implements DialogInterface.OnClickListener {

    public final AddressBookSearchFragment.MultiChoiceCallback fragment;
    public final ArrayList selected;
    public final ActionMode actionMode;

    public DeleteContactsClickListener(AddressBookSearchFragment.MultiChoiceCallback contactListFragment, final ArrayList selected, ActionMode mode) {
		this.fragment = contactListFragment;
        this.selected = selected;
        this.actionMode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ContactTable contactTable = new ContactTable(fragment.searchFragment.getActivity(), 4);
        // Success means a positive deleted count; a count of zero keeps the action mode open so
        // the selection stays visible.
        if (contactTable.deleteEmployees(selected, true) > 0) {
            actionMode.finish();
            fragment.searchFragment.contactAdapter.setItems(contactTable.getTopLevelEmployees());
            Toast.makeText(fragment.searchFragment.getActivity(), fragment.searchFragment.getActivity().getString(R.string.delete_success), Toast.LENGTH_LONG)
                    .show();
        } else
            Toast.makeText(fragment.searchFragment.getActivity(), fragment.searchFragment.getActivity().getString(R.string.delete_fail),
                    Toast.LENGTH_LONG).show();
    }
}

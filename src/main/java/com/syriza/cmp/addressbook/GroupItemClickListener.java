/*
 * Toggles a group row on each tap. The row's check mark flips, and so does the group's
 * fromShortForm flag, which the group-list callback sets for preselected groups. The group's id
 * and name then go to the activity's toggle.
 */
package com.syriza.cmp.addressbook;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import app.model.Registration;

import com.syriza.cmp.freecall.R;

public class GroupItemClickListener implements AdapterView.OnItemClickListener {

    public final AddressBookContactAssignGroupActivity activity;

    public GroupItemClickListener(AddressBookContactAssignGroupActivity a) {
        activity = a;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CheckedTextView checkedTextView =
                (CheckedTextView) view.findViewById(R.id.adddressbook_contact_assign_group_select);
        // Rows without the check view still update the group's flag and call toggle.
        if (checkedTextView != null) {
            checkedTextView.toggle();
        }

        Registration selected = activity.groupAdapter.groups.get(position);
        if (selected != null) {
            selected.fromShortForm = !selected.fromShortForm;
            AddressBookContactAssignGroupActivity.toggle(activity, selected.id, selected.name);
        }
    }

}

/*
 * Handles the confirm button of an add-group dialog. It checks that a name or description was
 * typed, sends the new group to the server, and closes the dialog right after sending without
 * waiting for the reply. When the server answers with a non-empty group id, the callback builds a
 * Registration for the group and puts it at the top of the activity's group list. It then passes
 * the group's id and name to the activity's toggle and refreshes the list; with no id it shows a
 * failure toast instead.
 */
package com.syriza.cmp.addressbook;

import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.addressbook.ui.EditTextUtil;
import app.contact.api.AddGroupRequest;
import app.model.Registration;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class AddGroupClickListener implements View.OnClickListener {

    public final AddressBookContactAssignGroupActivity activity;
    public final EditText nameEdit;
    public final EditText descEdit;
    public final Dialog dialog;

    public AddGroupClickListener(AddressBookContactAssignGroupActivity a, EditText name, EditText desc, Dialog d) {
        activity = a;
        nameEdit = name;
        descEdit = desc;
        dialog = d;
    }

    public void onClick(View arg0) {
        // Both fields must be blank to stop here. A name alone or a description alone is enough to
        // go on, and text made only of spaces counts as blank.
        if (nameEdit.getText().toString().trim().isEmpty() && descEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(activity.getApplicationContext(), R.string.addressbook_personal_assigngroupo_alert1, Toast.LENGTH_SHORT).show();
            return;
        }

        //ADD TO SERVER
        //Call add group interface
        AddGroupRequest addGroupRequest = new AddGroupRequest(activity.getApplicationContext(), activity.companyId,
                EditTextUtil.getTrimmedText(nameEdit), EditTextUtil.getTrimmedText(descEdit),
                activity.userCampId, true);
        addGroupRequest.listener = new AddGroupRequest.AddGroupListener() {

            public void onGroupAdded(Context context, String groupId) {
                //If success, update local data
                if (groupId != null && !groupId.isEmpty()) {
                    Registration groupReg = new Registration(groupId, EditTextUtil.getTrimmedText(nameEdit),
                            EditTextUtil.getTrimmedText(descEdit), activity.userCampId);
                    // Index 0 puts the new group first, above the groups already loaded.
                    activity.groupAdapter.groups.add(0, groupReg);
                    AddressBookContactAssignGroupActivity.toggle(activity, groupReg.id, groupReg.name);
                    activity.groupAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.add_fail, Toast.LENGTH_SHORT).show();
                }
            }

        };
        ArrayList params = new ArrayList<>();
        params.add(new Pair("CompanyId", addGroupRequest.companyId));
        params.add(new Pair("GroupNameCh", addGroupRequest.groupNameCh));
        params.add(new Pair("GroupNameEng", addGroupRequest.groupNameEng));
        params.add(new Pair("Creator", addGroupRequest.creator));
        addGroupRequest.sendJsonRequest(params, addGroupRequest.context.getString(R.string.process_message_handle), null);

        // The dialog closes as soon as the request is sent; the local list changes only later, in
        // the listener above.
        dialog.dismiss();
    }

}

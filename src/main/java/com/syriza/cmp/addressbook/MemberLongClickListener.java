/*
 * Offers a delete choice when a group member is long-pressed and carries it out according to the
 * activity's static member type. Deletion applies only to the PersonalGroupMember and
 * PersonalAuthMember types. With a group code it asks the server through an endpoint chosen by
 * type and leaves list removal to MemberDeleteCallback; without one it removes the row locally at
 * once. In PersonalAuthMember mode the group's creator cannot be deleted.
 */
package com.syriza.cmp.addressbook;

import android.view.View;
import android.widget.AdapterView;

import app.contact.api.EditGroupMemberRequest;
import app.model.UserInfo;
import app.ui.ChoiceDialog;
import app.ui.ContactItem;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class MemberLongClickListener implements AdapterView.OnItemLongClickListener {

    public final AddressGroupMemberActivity activity;

    public MemberLongClickListener(AddressGroupMemberActivity a) {
        activity = a;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
        final ContactItem selected;
        // The creator check needs both groupCode and creator; without them the row is read as a
        // plain ContactItem.
        if (AddressGroupMemberActivity.groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember && activity.groupCode != null
                && activity.creator != null) {
            UserInfo user = (UserInfo) adapterView.getItemAtPosition(position);
            selected = user;
            if (activity.creator.equalsIgnoreCase(user.userId)) {
                // Long-pressing the creator's own row consumes the press without opening the
                // dialog.
                return true;
            }
        } else {
            selected = (ContactItem) adapterView.getItemAtPosition(position);
        }

        ChoiceDialog deleteDialog = new ChoiceDialog(activity);
        deleteDialog.addItem(activity.getResources(), R.string.action_bar_delete, android.R.drawable.ic_menu_delete, R.id.action_delete);
        deleteDialog.listener = new ChoiceDialog.OnChoiceListener() {

            public void onChoiceSelected(int id) {
                if (id == R.id.action_delete) {
                    // The member type is read again when delete is chosen, not when the dialog
                    // opened.
                    AddressGroupMemberActivity.GroupMemberType type = AddressGroupMemberActivity.groupMemberType;
                    if (type == AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember
                            || type == AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember) {
                        if (activity.groupCode != null) {
                            ArrayList<UserInfo> members = new ArrayList<UserInfo>();
                            members.add((UserInfo) selected);
                            EditGroupMemberRequest request;
                            if (AddressGroupMemberActivity.groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember) {
                                // The endpoint path follows the member type: DeleteGroupMember for
                                // PersonalGroupMember, DeleteAuthMember for PersonalAuthMember.
                                request = new EditGroupMemberRequest(activity, "Phonebook/DeleteGroupMember", activity.companyId,
                                        activity.userCampId, activity.groupCode, members, true);
                            } else {
                                request = new EditGroupMemberRequest(activity, "Phonebook/DeleteAuthMember", activity.companyId,
                                        activity.userCampId, activity.groupCode, members, true);
                            }
                            // The member at the long-pressed position is the one removed on
                            // success.
                            request.listener = new MemberDeleteCallback(activity, position);
                            // The local list is left alone here. It changes only when the server's
                            // answer reaches the callback, and a failure leaves it as it was.
                            request.submitGroupMember();
                        } else {
                            // Without a group the member is only removed from the local list
                            AddressGroupMemberActivity.GroupMemberAdapter adapter = activity.adapter;
                            // The row is removed by its position, and the activity's updated flag
                            // is set.
                            adapter.items.remove(position);
                            adapter.notifyDataSetChanged();
                            activity.updated = true;
                        }
                    }
                }
            }

        };

        deleteDialog.show(selected.getDisplayName() + " " + selected.getDisplayInfo());
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

}

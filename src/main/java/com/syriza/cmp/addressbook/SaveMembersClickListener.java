/*
 * Handles the save button of the group member editor. Without a group code, the editor simply
 * returns the adapter's member list to its caller. With a group code, the verified rows are sent
 * to the server as new group members or new shared members, depending on the member type. On
 * success the result carries the member list and update=true before the activity finishes; on
 * failure a toast is shown and the screen stays open.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.contact.api.EditGroupMemberRequest;
import app.model.UserInfo;
import app.ui.ContactItem;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;
import java.util.Objects;

public class SaveMembersClickListener implements View.OnClickListener {

    public final AddressBookEditGroupMemberActivity activity;

    public SaveMembersClickListener(AddressBookEditGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final AddressBookEditGroupMemberActivity activity = this.activity;
        if(activity.groupCode == null){ // simple return of adapter
            ArrayList memberList = activity.memberAdapter.items;
            Intent intent = new Intent();
            intent.putExtra("MemberList", memberList);
            // update is set only for a non-empty list, but an empty list still returns RESULT_OK.
            if(memberList.size() > 0)
                intent.putExtra("update", true);

            this.activity.setResult(Activity.RESULT_OK, intent);
            this.activity.finish();
        } else {
            // submit server API to save results.
            AddressGroupMemberActivity.GroupMemberAdapter adaptor = activity.memberAdapter;
            // get selected results!
            Objects.requireNonNull(adaptor);
            ArrayList<ContactItem> selected = new ArrayList<>();
            for (ContactItem item : adaptor.items) {
                // Only the rows whose isVerified() is true are submitted.
                if(item.isVerified()){
                    selected.add(item);
                }
            }

            if(selected.size() > 0) { // if anything to add?
                EditGroupMemberRequest memberApi = null;
                final ArrayList memberList = selected; // for inner class access
                AddressBookEditGroupMemberActivity addressBookEditGroupMemberActivity = activity;
                // PersonalGroupMember posts to Phonebook/AddGroupMember; any other type posts to
                // Phonebook/AddAuthMember with the same arguments.
                if (addressBookEditGroupMemberActivity.groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember)
                    memberApi = new EditGroupMemberRequest(
                            addressBookEditGroupMemberActivity, "Phonebook/AddGroupMember",
                            addressBookEditGroupMemberActivity.companyId,
                            addressBookEditGroupMemberActivity.userCampId,
                            addressBookEditGroupMemberActivity.groupCode,
                            memberList,
                            true);
                else
                    memberApi = new EditGroupMemberRequest(
                            addressBookEditGroupMemberActivity,
                            "Phonebook/AddAuthMember",
                            addressBookEditGroupMemberActivity.companyId,
                            addressBookEditGroupMemberActivity.userCampId,
                            addressBookEditGroupMemberActivity.groupCode,
                            memberList,
                            true);
                memberApi.listener = new EditGroupMemberRequest.EditGroupMemberListener() {
                    @Override
                    public void onComplete(Context context, boolean completed) {
                        if(completed) {
                            Toast.makeText(activity.getApplicationContext(), R.string.add_success, Toast.LENGTH_SHORT).show();
                            // Clears the verified flag on each submitted row. The cast requires
                            // every selected item to be a UserInfo.
                            for (Object attendeeItem : memberList) {
                                ((UserInfo) attendeeItem).verified = false;
                            }
                            // The result carries the adapter's full item list, not only the rows
                            // that were just submitted.
                            ArrayList memberList = activity.memberAdapter.items;
                            Intent intent = new Intent();
                            intent.putExtra("MemberList", memberList);
                            intent.putExtra("update", true);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        } else {
                            // On failure the activity stays open and the selection is left
                            // unchanged.
                            Toast.makeText(activity.getApplicationContext(), R.string.add_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                memberApi.submitGroupMember();
            } else { // no selection to add
                // With nothing verified, no request is sent, and the screen returns RESULT_OK
                // without the update flag.
                ArrayList memberList = activity.memberAdapter.items;
                Intent intent = new Intent();
                intent.putExtra("MemberList", memberList);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }

}

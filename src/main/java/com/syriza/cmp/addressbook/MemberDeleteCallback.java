package com.syriza.cmp.addressbook;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.EditGroupMemberRequest;

import com.syriza.cmp.freecall.R;

/**
 * Removes the member captured at creation once the server confirms. On failure the list stays
 * unchanged and a toast is shown.
 */
public class MemberDeleteCallback implements EditGroupMemberRequest.EditGroupMemberListener {

    public final AddressGroupMemberActivity activity;
    public final int position;
    private final Object item;

    public MemberDeleteCallback(AddressGroupMemberActivity a, int pos) {
        activity = a;
        position = pos;
        item = a.adapter.items.get(pos);
    }

    public void onComplete(Context context, boolean result) {
        if (result) {
            AddressGroupMemberActivity.GroupMemberAdapter adapter = activity.adapter;
            adapter.items.remove(item);
            adapter.notifyDataSetChanged();
            // Records that the member list was modified.
            activity.updated = true;
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
        }
    }

}

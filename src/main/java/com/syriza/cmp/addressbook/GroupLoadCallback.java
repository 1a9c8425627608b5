/*
 * Fills the activity's group list when the group list arrives from the server, setting
 * fromShortForm on each group whose id is already in the activity's groupIds. A null or empty
 * result leaves the adapter untouched and instead attaches the layout's empty view to the list.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;

import app.contact.api.QueryGroupListApi;
import app.model.Registration;

import java.util.ArrayList;

public class GroupLoadCallback implements QueryGroupListApi.GroupListListener {

    public final AddressBookContactAssignGroupActivity activity;

    public GroupLoadCallback(AddressBookContactAssignGroupActivity a) {
        activity = a;
    }

    public void onGroupListReceived(Context context, ArrayList<Registration> groups) {
        if (activity.getWindow().getDecorView().getRootView() != null) {
            if (groups != null && groups.size() > 0) {
                if (activity.groupIds != null && activity.groupIds.size() > 0) {
                    for (Registration r : groups) {
                        if (activity.groupIds.contains(r.id)) {
                            r.fromShortForm = true;
                        }
                    }
                }

                // The adapter takes the received list itself rather than a copy.
                activity.groupAdapter.groups = groups;
                activity.groupAdapter.notifyDataSetChanged();
            } else {
                activity.listView.setEmptyView(activity.findViewById(android.R.id.empty));
            }
        }
    }

}

/*
 * Carries what the multi-select delete needs alongside an unfriend request: the owning callback,
 * the employee items, the partner company ids (stored as ids) and the action mode. All four are
 * set once in the constructor.
 */
package com.syriza.cmp.addressbook;

import android.view.ActionMode;

import friend.UnFriendTask;

import java.util.ArrayList;

public class DeleteResultCallback implements UnFriendTask.UnFriendListener {

    public final AddressBookPersonalFragment.MultiChoiceCallback owner;
    public final ArrayList items;
    public final ArrayList ids;
    public final ActionMode actionMode;

    public DeleteResultCallback(AddressBookPersonalFragment.MultiChoiceCallback owner, ArrayList items, ArrayList ids, ActionMode actionMode) {
        this.owner = owner;
        this.items = items;
        this.ids = ids;
        this.actionMode = actionMode;
    }
}

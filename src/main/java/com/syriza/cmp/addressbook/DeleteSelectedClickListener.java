/*
 * Runs when the user confirms deleting the rows selected in the personal address book list. It
 * shows a loading dialog, then sorts each selected contact by dataType. F rows become friend camp
 * ids, P rows become partner company ids, and every other row becomes an employee profile. Only
 * one request chain then starts: the unfriend request if any friends were picked, otherwise the
 * partner batch, otherwise the employee batch. When friends are present, the other two lists
 * travel with the request in a DeleteResultCallback.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.ActionMode;
import android.widget.ListView;


import app.addressbook.ui.JsonArrayUtil;
import app.addressbook.ui.ListPairUtil;
import app.addressbook.ui.NamedJsonPairUtil;
import app.model.AddressBookContact;
import app.model.KeyValuePair;
import app.model.UserProfile2;
import app.ui.CmpSignatureHolder;
import app.ui.LoadingDialog;
import friend.UnFriendTask;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteSelectedClickListener implements DialogInterface.OnClickListener {

    public final AddressBookPersonalFragment.MultiChoiceCallback owner;
    public final ActionMode actionMode;
    /**
     * Row positions in the owner's ListView, cast to int when each one is looked up.
     */
    public final long[] selectedPositions;

    public DeleteSelectedClickListener(AddressBookPersonalFragment.MultiChoiceCallback owner,
                                       ActionMode actionMode, long[] selectedPositions) {
        this.owner = owner;
        this.actionMode = actionMode;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AddressBookPersonalFragment.MultiChoiceCallback owner = this.owner;
        ActionMode actionMode = this.actionMode;
        long[] selectedPositions = this.selectedPositions;
        AddressBookPersonalFragment addressBookPersonalFragment = owner.owner;
        Context activity = addressBookPersonalFragment.getActivity();
        // The dialog is stored on the fragment's progressDialog field, where code outside this
        // method can reach it.
        addressBookPersonalFragment.progressDialog = LoadingDialog.showIndeterminate(
                activity,
                activity.getString(R.string.process_message_delete),
                false);
        ListView listView = addressBookPersonalFragment.getListView();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<UserProfile2> items = new ArrayList<>();
        ArrayList<String> partnerCompanyIds = new ArrayList<>();
        int selectedCount = selectedPositions.length;
        for (int i = 0; i < selectedCount; i++) {
            // Each row must be an AddressBookContact, or the cast throws. For example, rows typed
            // F, P and X add one entry each to ids, partnerCompanyIds and items.
            AddressBookContact contact = (AddressBookContact) listView.getItemAtPosition((int) selectedPositions[i]);
            if ("F".equals(contact.dataType)) {
                ids.add(contact.campId);
            } else if ("P".equals(contact.dataType)) {
                partnerCompanyIds.add(contact.phonebookId);
            } else {
                // An employee row becomes a UserProfile2 holding the contact's company id, its
                // phonebookId as employeeId and its partnerGroupId as position, with siteCode left
                // null.
                UserProfile2 item = new UserProfile2();
                item.companyId = contact.companyId;
                item.siteCode = null;
                item.employeeId = contact.phonebookId;
                item.position = contact.partnerGroupId;
                items.add(item);
            }
        }

        // The fragment's scrollOffset is reset to 0 before any request starts.
        owner.owner.scrollOffset = 0;
        if (ids.size() > 0) {
            UnFriendTask unFriendTask = new UnFriendTask(owner.owner.getActivity(),
                    owner.owner.userCampId, ids, false);
            unFriendTask.showErrors = true;
            unFriendTask.listener = new DeleteResultCallback(owner, items, partnerCompanyIds, actionMode);
            ArrayList<KeyValuePair> headerPairs = new ArrayList<>();
            // headerPairs goes both into addEntryPair and, as the header argument, into
            // sendJsonRequest at the end.
            headerPairs.add(new KeyValuePair("ContainerName", "0004"));
            ArrayList<Pair<String, ?>> arrayItemContainer = ListPairUtil.addEntryPair(headerPairs,
                    new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature),
                    "Roles", "CMP");
            JSONArray dataItems = JsonArrayUtil.collectPair(arrayItemContainer, new Pair<>("UserId", unFriendTask.userId));
            // Adds one object with FriendUserId per user id the task holds.
            for (String id : unFriendTask.userIds) {
                try {
                    dataItems.put(new JSONObject().put("FriendUserId", id));
                } catch (Exception ex) {
                }
            }
            NamedJsonPairUtil.addNamedArray("Friends", dataItems, arrayItemContainer);
            unFriendTask.sendJsonRequest(arrayItemContainer, null, headerPairs);
        } else if (partnerCompanyIds.size() > 0) {
            AddressBookPersonalFragment.runBatchOperation(owner.owner, owner.owner.getActivity(), actionMode, partnerCompanyIds, items);
        } else if (items.size() > 0) {
            AddressBookPersonalFragment.runBatchAction(owner.owner, owner.owner.getActivity(), actionMode, items);
        }
    }

}

/*
 * Shows one personal contact group: its two names and two counts, loaded from the server. It also
 * offers entries to the group's member list and shared-member list, plus delete and edit actions
 * when the intent marks the group as editable. onCreate reads the ids and the Editable flag from
 * the hosting activity's intent, onCreateView finds the views, and onActivityCreated then loads
 * the group header, so the text views already exist when the listener fills them. groupInfo holds
 * the last loaded header and gates opening the member lists, deleting and editing. After a
 * successful edit, the header is reloaded and the activity reports the update in its result.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.addressbook.ui.DeleteFinishCallback;
import app.contact.api.DeleteGroupRequest;
import app.contact.api.QueryGroupHeaderApi;
import app.model.Registration;
import app.ui.AppUtil;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class GroupDetailFragment extends Fragment {
    public static final int UNSET_VALUE = 0;

    public String companyId;
    public String userCampId;
    public String groupId;
    /**
     * Taken from the Editable intent extra, defaulting to false; it controls both the options menu
     * and the delete button.
     */
    public boolean editable;

    public TextView chNameView;
    public TextView enNameView;
    public TextView memberCountView;
    public TextView shareCountView;

    /**
     * Null until the header request returns, and null again if it returns no data. While it is
     * null, the member list, delete and edit actions do nothing.
     */
    public Registration groupInfo;

    /**
     * A static helper that takes the fragment explicitly. It passes PERSONAL as the source and the
     * chosen member type, so the same screen shows either the group's members or its shared
     * members, with groupId sent as GroupCode.
     */
    public static void openMemberList(GroupDetailFragment fragment, AddressGroupMemberActivity.GroupMemberType memberType){
        if (fragment.groupInfo != null) {
            Intent intent = new Intent(fragment.getActivity(), AddressGroupMemberActivity.class);
            intent.putExtra("AddressBookSource", AddressBookDetailActivity.AddressBookSource.PERSONAL);
            intent.putExtra("GroupMemberType", memberType);
            intent.putExtra("CompanyId", fragment.companyId);
            intent.putExtra("GroupCode", fragment.groupId);
            intent.putExtra("UserCampId", fragment.userCampId);

            fragment.startActivity(intent);
        }
    }

    /**
     * Builds a fresh request on every call, so it can run on first show and again after an edit.
     * The listener stores the result in groupInfo and either fills the four text views or clears
     * all of them when the result is null.
     */
    public final void loadGroupDetail(){
        QueryGroupHeaderApi apiTask = new QueryGroupHeaderApi(getActivity(), companyId, groupId, userCampId, true);
        apiTask.showErrors = true;
        apiTask.listener = new QueryGroupHeaderApi.GroupHeaderListener() {
            @Override
            public void onGroupHeaderLoaded(Context context, Registration registration) {
                groupInfo = registration;
                if(registration != null){
                    chNameView.setText(groupInfo.name);
                    enNameView.setText(groupInfo.code);
                    // description fills the member count and startDate fills the shared count; the
                    // edit screen receives these same two fields as groupCount and shareCount.
                    memberCountView.setText(groupInfo.description);
                    shareCountView.setText(groupInfo.startDate);
                } else {
                    chNameView.setText("");
                    enNameView.setText("");
                    memberCountView.setText("");
                    shareCountView.setText("");
                }
            }
        };

        // The request body is built from the task's own fields, with the device's default locale
        // sent as Language.
        ArrayList<Pair<String, ?>> arrayItemContainer = new ArrayList<>();
        arrayItemContainer.add(new Pair<>("CompanyId", apiTask.companyId));
        arrayItemContainer.add(new Pair<>("GroupId", apiTask.campId));
        arrayItemContainer.add(new Pair<>("CampId", apiTask.groupId));
        arrayItemContainer.add(new Pair<>("Language", AppUtil.getDefaultLocale()));

        apiTask.sendJsonRequest(arrayItemContainer, apiTask.context.getResources().getString(R.string.loading_data), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadGroupDetail();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 matches the edit screen started in onOptionsItemSelected. Only an OK
        // result that carries update=true leads to a reload.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null){
            if(intent.getBooleanExtra("update", false)){

                Intent resultIntent = new Intent();
                resultIntent.putExtra("update", true);
                // Passes update=true on to whoever started this activity, then reloads this
                // screen's header.
                getActivity().setResult(Activity.RESULT_OK, resultIntent);

                loadGroupDetail();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        companyId = intent.getStringExtra("CompanyId");
        userCampId = intent.getStringExtra("UserCampId");
        groupId = intent.getStringExtra("GroupId");
        editable = intent.getBooleanExtra("Editable", false);

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(editable) {
            inflater.inflate(R.menu.addressbook_contact_edit, menu);

        } else {
            // For a group that is not editable, the menu is cleared so that no edit item appears.
            if(menu != null)
                menu.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_addressbook_contact_group_detail, container, false);
        chNameView = (TextView)rootLayout.findViewById(R.id.addressbook_groupdetail_chname);
        enNameView   = (TextView)rootLayout.findViewById(R.id.addressbook_groupdetail_enname);
        memberCountView   = (TextView)rootLayout.findViewById(R.id.addressbook_groupdetail_member_count);
        shareCountView   = (TextView)rootLayout.findViewById(R.id.addressbook_groupdetail_share_member_count);

        rootLayout.findViewById(R.id.addressbook_groupdetail_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemberList(GroupDetailFragment.this, AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember);
            }
        });
        rootLayout.findViewById(R.id.addressbook_groupdetail_share_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemberList(GroupDetailFragment.this, AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember);
            }
        });

        View submenuLayout = rootLayout.findViewById(R.id.addressbook_groupdetail_action);
        submenuLayout.setVisibility(View.GONE);
        View btnDelete = rootLayout.findViewById(R.id.addressbook_groupdetail_action_delete);
        if(editable){
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Registration data = groupInfo;
                    // Asks for confirmation only once a header has loaded. OK sends the delete
                    // request, with DeleteFinishCallback handling the result; cancel just closes
                    // the dialog.
                    if(data != null) {
                        new AlertDialog.Builder(getActivity())
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.delete_confirm)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        DeleteGroupRequest apiTask = new DeleteGroupRequest(getActivity(),
                                                companyId, userCampId, groupId, true);
                                        apiTask.listener = new DeleteFinishCallback(GroupDetailFragment.this);
                                        apiTask.submitDeleteGroup();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    }
                }
            });
        }

        return rootLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit_contact) {
            Registration data = groupInfo;
            // Editing also requires the loaded header's isFlagged() to be true. Otherwise the menu
            // item is still consumed (true is returned) and nothing happens.
            if(data != null && data.isFlagged()) {
                Intent intent = new Intent(getActivity(), AddressBookEditContactGroupActivity.class);
                intent.putExtra("CompanyId", companyId);
                intent.putExtra("UserCampId", userCampId);
                // The names are taken from the text views as currently shown, while the counts and
                // Creator come from groupInfo.
                intent.putExtra("chName", chNameView.getText().toString());
                intent.putExtra("enName", enNameView.getText().toString());
                intent.putExtra("groupCount", this.groupInfo.description);
                intent.putExtra("shareCount", this.groupInfo.startDate);
                intent.putExtra("GroupId",groupId);
                intent.putExtra("Creator", this.groupInfo.category);

                // Request code 1 sends the result back to onActivityResult.
                startActivityForResult(intent, 1);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}

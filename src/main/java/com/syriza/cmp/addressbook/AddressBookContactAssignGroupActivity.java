/*
 * Lets the user pick which address-book groups a contact belongs to and returns the choice to the
 * caller. The starting selection arrives in the Intent as parallel groupIds and groupNames lists,
 * and onCreate fetches the group list from the server. Each row's check box flips that group's
 * fromShortForm flag and adds or removes the group through toggle. Pressing home sends both lists
 * back with result code 1 and finishes; the menu action opens a dialog for creating a new group.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.contact.api.QueryGroupListApi;
import app.model.Registration;
import app.addressbook.ui.DialogDismissListener;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

/**
 * Activity class for group assign
 */
public class AddressBookContactAssignGroupActivity extends Activity {
    /**
     * groupIds and groupNames are parallel: the same index refers to the same group, and toggle
     * keeps them aligned. onCreate replaces both with the lists from the Intent.
     */
    public ArrayList<String> groupIds = new ArrayList<>();
    public ArrayList<String> groupNames = new ArrayList<>();
    /**
     * Read from the Intent and passed to the group list query.
     */
    public String companyId;
    public String userCampId;
    public ListView listView;
    public GroupAssignAdapter groupAdapter;

    /**
     * Adds the group when its id is absent, and removes the id and the name at the same index when
     * it is present. Example: with ids [a, b] and names [A, B], toggling b gives [a], [A];
     * toggling c, C then gives [a, c], [A, C]. The lists are recreated first if null.
     */
    public static void toggle(AddressBookContactAssignGroupActivity act, String id, String name){
        if(act.groupIds==null) act.groupIds = new ArrayList<>();
        if(act.groupNames==null) act.groupNames = new ArrayList<>();

        int index = act.groupIds.indexOf(id);
        if(index==-1){
            act.groupIds.add(id);
            act.groupNames.add(name);
        }
        else {
            act.groupIds.remove(index);
            act.groupNames.remove(index);
        }

    }



    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_addressbook_contactassigngroup);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        listView = (ListView) findViewById(R.id.adddressbook_contact_assign_group_listview);
        TextView placeholder = (TextView) findViewById(android.R.id.empty);

        Intent filterred =getIntent();
        companyId = filterred.getStringExtra("CompanyId");
        userCampId = filterred.getStringExtra("UserCampId");
        // getStringArrayListExtra yields null when the extra is absent, which is why toggle
        // recreates the lists.
        groupIds = filterred.getStringArrayListExtra("groupIds");
        groupNames =filterred.getStringArrayListExtra("groupNames");

        // The adapter is attached before the request starts, so the list view is ready when the
        // listener set below receives the groups.
        groupAdapter = new GroupAssignAdapter(this);
        listView.setAdapter(groupAdapter);
        QueryGroupListApi fetchGroupsApi = new QueryGroupListApi(this, "Phonebook/QueryMyGroupList", companyId, userCampId, true);
        // The request shows a progress indicator while it runs.
        fetchGroupsApi.task.showProgress = true;
        fetchGroupsApi.listener = new GroupLoadCallback(this);
        fetchGroupsApi.fetchGroupList();


        //onclick listener for list item
        listView.setOnItemClickListener(new GroupItemClickListener(this));


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addressbook_contact_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // return the selected groups
                Intent result = new Intent();
                result.putExtra("groupIds",groupIds);
                result.putExtra("groupNames",groupNames);
                setResult(1, result);
                finish();
                return true;
            case R.id.action_add_contact: // create group
                // Builds a full-width create-group dialog with two name fields. Submit is handled
                // by AddGroupClickListener, which receives both fields and the dialog; cancel goes
                // to DialogDismissListener.
                Dialog customDialog = new Dialog(this);
                customDialog.requestWindowFeature(1);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //set the view of dialog
                View customView = inflater.inflate(R.layout.dialog_create_addressbook_contact_group, null);
                customDialog.setContentView(customView);
                WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                customDialog.getWindow().setAttributes(lp);

                EditText chinameET = (EditText) customDialog.findViewById(R.id.addressbook_contact_creategroup_chname);
                EditText engnameET = (EditText) customDialog.findViewById(R.id.addressbook_contact_creategroup_enname);

                Button dialogSubmitBtn = (Button) customDialog.findViewById(R.id.addressbook_contact_creategroup_submit);
                Button dialogCancel = (Button) customDialog.findViewById(R.id.addressbook_contact_creategroup_cancel);


                View.OnClickListener createGroupClickListener = new AddGroupClickListener(this, chinameET, engnameET, customDialog);
                dialogSubmitBtn.setOnClickListener(createGroupClickListener);

                View.OnClickListener dialogDismissListener = new DialogDismissListener(this, customDialog);
                dialogCancel.setOnClickListener(dialogDismissListener);

                customDialog.show();
                return true;

        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter for group assign
     */
    public class GroupAssignAdapter extends BaseAdapter{

        public Context context;
        /**
         * The list shown by this adapter; getCount treats null as empty.
         */
        public ArrayList<Registration> groups = new ArrayList<>();

        public GroupAssignAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount() {
            return this.groups != null ? groups.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new row only otherwise.
            View contactAssignGroupView = convertView;
            if (contactAssignGroupView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                //inflate the view
                contactAssignGroupView = inflater.inflate(R.layout.listview_addressbook_assigncontactgroup, parent, false);
            }

            TextView groupNameTV = (TextView) contactAssignGroupView.findViewById(R.id.adddressbook_contact_assign_group_name);
            TextView groupCreatorTV = (TextView) contactAssignGroupView.findViewById(R.id.adddressbook_contact_assign_group_creator);
            CheckedTextView groupSelectCTV = (CheckedTextView) contactAssignGroupView.findViewById(R.id.adddressbook_contact_assign_group_select);

            final Registration group = groups.get(position);
            groupNameTV.setText(group.name);
            groupCreatorTV.setText(group.category);
            // The row's check state comes from the group's fromShortForm flag.
            groupSelectCTV.setChecked(group.fromShortForm);
            groupSelectCTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model flag, the view and the selection lists are updated together;
                    // skipping one would leave recycled rows or the returned result out of step
                    // with what was tapped.
                    group.fromShortForm = !group.fromShortForm;// toggle the state
                    ((CheckedTextView) v).toggle(); // update ui, too
                    toggle(AddressBookContactAssignGroupActivity.this, group.id,
                            group.name);
                }
            });

            return contactAssignGroupView;
        }
    }
}

/*
 * Creates a new personal contact group or edits the names of an existing one, depending on whether
 * a group id came with the launch intent. onCreate copies the intent extras into public fields and
 * wires the group-member and share-member rows to startMemberPicker. The picker's result comes
 * back through onActivityResult, which replaces the matching member list and count label. With a
 * null groupId the picked lists are kept locally and sent with the add request on save. Otherwise
 * save sends only the header update, and back compares the fields with the names passed in.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity.GroupMemberType;
import com.syriza.cmp.freecall.R;

import app.contact.api.AddGroupDetailRequest;
import app.contact.api.UpdateGroupHeaderApi;
import app.ui.AppUtil;
import app.model.UserInfo;
import app.addressbook.ui.EditGroupSaveCallback;
import app.addressbook.ui.EditTextUtil;
import app.addressbook.ui.GroupCreatedCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookEditContactGroupActivity extends Activity
{
    /**
     * Static helper that reads the activity's public fields to build the picker intent. It starts
     * the picker with RESULT_EDIT_MEMBER so that the result reaches onActivityResult. Both member
     * kinds use the same "AddMemberList" key.
     */
    public static void startMemberPicker(AddressBookEditContactGroupActivity activity, GroupMemberType groupMemberType)
    {
        Intent intent = new Intent(activity, AddressGroupMemberActivity.class);
        intent.putExtra("AddressBookSource", AddressBookDetailActivity.AddressBookSource.PERSONAL);
        intent.putExtra("GroupMemberType", groupMemberType);
        intent.putExtra("CompanyId", activity.companyId);
        intent.putExtra("GroupCode", activity.groupId);
        intent.putExtra("UserCampId", activity.userCampId);
        intent.putExtra("EditMode", true);
        intent.putExtra("Creator", activity.creator);

        // a new group has no stored members yet, so hand over the ones picked so far
        if (activity.groupId == null)
        {
            // Group members come from addMemberList and share members from authMemberList. Any
            // other type gets no list. A list is null until the picker has returned it once.
            if (groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember)
                intent.putExtra("AddMemberList", activity.addMemberList);
            else if (groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember)
                intent.putExtra("AddMemberList", activity.authMemberList);
        }
        activity.startActivityForResult(intent, RESULT_EDIT_MEMBER);
    }

    /**
     * Both member kinds use this request code. The "GroupMemberType" extra in the result tells
     * which list changed.
     */
    private static final int RESULT_EDIT_MEMBER = 1;

    /**
     * Copied from the launch intent in onCreate and read by startMemberPicker and the save
     * requests. A null groupId means a group is being created.
     */
    public String companyId;
    public String userCampId;
    public String groupId;
    public String creator;
    public EditText chineseNameField;
    public EditText englishNameField;
    public TextView groupMemberCountView;
    public TextView shareMemberCountView;
    /**
     * Members picked for a new group; null until the picker returns a PersonalGroupMember result.
     * Passed to the add request on save.
     */
    public ArrayList<UserInfo> addMemberList;
    /**
     * Share members picked for a new group; null until the picker returns a PersonalAuthMember
     * result.
     */
    public ArrayList<UserInfo> authMemberList;
    /**
     * Names passed in on launch, used by onBackPressed to detect edits. If an extra was missing
     * the value is null, so equals is false and any existing group counts as modified.
     */
    public String chineseName;
    public String englishName;

    /**
     * Calls the base back handling directly, so confirming the discard dialog closes the screen
     * instead of running the override and showing the dialog again.
     */
    public void backPressedFromDialog()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and results without data leave the lists and labels unchanged.
        if (requestCode == RESULT_EDIT_MEMBER && resultCode == RESULT_OK && data != null)
        {
            GroupMemberType groupMemberType = (GroupMemberType)data.getSerializableExtra("GroupMemberType");

            // The returned list replaces the local one as a whole. The label shows the count
            // string the picker sent, not a size computed here.
            if (groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalGroupMember)
            {
                addMemberList = data.getParcelableArrayListExtra("AddMemberList");
                groupMemberCountView.setText(data.getStringExtra("MemberCount"));
            }
            else if (groupMemberType == AddressGroupMemberActivity.GroupMemberType.PersonalAuthMember)
            {
                authMemberList = data.getParcelableArrayListExtra("AddMemberList");
                shareMemberCountView.setText(data.getStringExtra("MemberCount"));
            }

            // When the picker reports "update" for an existing group, this screen sets its own
            // result to RESULT_OK with update=true. That result reaches the caller whenever the
            // screen finishes, including through back.
            if (data.getBooleanExtra("update", false) && groupId != null)
            {
                Intent intent = new Intent();
                intent.putExtra("update", true);
                setResult(RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        boolean isModified;

        String chName = EditTextUtil.getTrimmedText(chineseNameField);
        String enName = EditTextUtil.getTrimmedText(englishNameField);

        // A new group counts as modified if either trimmed name is non-empty. An existing group
        // counts as modified if either name differs from its launch value. For example, launch
        // name "Sales" and field text " Sales " trim to equal strings, so that field is not
        // modified.
        if (groupId == null)
            isModified = chName.isEmpty() == false || enName.isEmpty() == false;
        else
            isModified = !chName.equals(chineseName) || !enName.equals(englishName);

        // With unsaved text a confirm dialog appears: OK leaves through backPressedFromDialog, and
        // Cancel keeps the screen open.
        if (isModified)
        {
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.addressbook_personal_alert1)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            backPressedFromDialog();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        companyId = intent.getStringExtra("CompanyId");
        userCampId = intent.getStringExtra("UserCampId");
        // If there is no "GroupId" extra, groupId is null and the screen runs in create mode.
        groupId = intent.getStringExtra("GroupId");
        creator = intent.getStringExtra("Creator");
        chineseName = intent.getStringExtra("chName");
        englishName = intent.getStringExtra("enName");
        String groupCountStr = intent.getStringExtra("groupCount");
        String shareCountStr = intent.getStringExtra("shareCount");

        setContentView(R.layout.activity_addressbook_editcontactgroup);
        chineseNameField = findViewById(R.id.addressbook_contact_edit_chinesename);
        englishNameField = findViewById(R.id.addressbook_contact_edit_englishname);
        groupMemberCountView = findViewById(R.id.addressbook_contact_group_member_count);
        shareMemberCountView = findViewById(R.id.addressbook_contact_share_member_count);
        View groupMemberView = findViewById(R.id.addressbook_contact_group_member);
        View shareMemberView = findViewById(R.id.addressbook_contact_share_member);
        groupMemberView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                startMemberPicker(AddressBookEditContactGroupActivity.this, GroupMemberType.PersonalGroupMember);
            }
        });
        shareMemberView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                startMemberPicker(AddressBookEditContactGroupActivity.this, GroupMemberType.PersonalAuthMember);
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        
        // Only an existing group prefills the name fields. A new group starts empty, which is the
        // state onBackPressed tests against.
        if (groupId != null)
        {
            getActionBar().setTitle(R.string.action_edit_contact_group);
            chineseNameField.setText(chineseName);
            englishNameField.setText(englishName);
        }
        else
        {
            getActionBar().setTitle(R.string.action_add_contact_group);
        }

        // The counts are shown as passed in; a missing extra gives an empty label.
        groupMemberCountView.setText(groupCountStr);
        shareMemberCountView.setText(shareCountStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.addressbook_contact_save, menu);
        // Returning true shows the save and cancel items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int res = item.getItemId();

        if (res == R.id.action_save_contact_ok)
        {
            String chName = EditTextUtil.getTrimmedText(chineseNameField);
            String enName = EditTextUtil.getTrimmedText(englishNameField);

            // At least one trimmed name is required. If both are blank a toast appears and nothing
            // is sent.
            if (chName.isEmpty() && enName.isEmpty())
            {
                Toast.makeText(AddressBookEditContactGroupActivity.this, R.string.addressbook_personal_assigngroupo_alert1, Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (groupId == null)
                {
                    // Creation path: both picked lists go into the request, and
                    // GroupCreatedCallback receives the trimmed names.
                    AddGroupDetailRequest request = new AddGroupDetailRequest(
                            AddressBookEditContactGroupActivity.this,
                            companyId, chName, enName, userCampId, addMemberList, authMemberList, true);
                    request.listener = new GroupCreatedCallback(this, chName, enName);

                    // The parameters are an ordered list of name/value pairs. GroupId and
                    // GroupEmail are sent empty because the group does not exist yet.
                    ArrayList params = new ArrayList<>();
                    params.add(new Pair<>("CompanyId", request.companyId));
                    params.add(new Pair<>("GroupNameCh", request.groupId));
                    params.add(new Pair<>("GroupNameEng", request.userCampId));
                    params.add(new Pair<>("Creator", request.language));
                    params.add(new Pair<>("GroupId", ""));
                    params.add(new Pair<>("GroupEmail", ""));

                    // Each member becomes one JSON object. A null list still adds an empty
                    // "Member" array, so the key is always sent.
                    JSONArray memberArray = new JSONArray();
                    ArrayList<UserInfo> members = request.addedContacts;
                    if (members != null)
                    {
                        for (UserInfo member : members)
                        {
                            JSONObject memberObject = new JSONObject();
                            try
                            {
                                memberObject.put("DataType", member.title);
                                memberObject.put("MemberCompanyId", member.mobile);
                                memberObject.put("MemberCampId", member.city);
                                memberObject.put("MemberId", member.userId);
                                memberObject.put("PartnerGroupId", member.fax);
                            }
                            catch (JSONException e)
                            {
                                // the member is sent with the fields written so far
                            }
                            memberArray.put(memberObject);
                        }
                    }
                    params.add(new Pair<>("Member", memberArray));

                    // Share members are converted the same way, each carrying only the employee id
                    // and the editable flag. A null list gives an empty "AuthMember" array.
                    JSONArray authMemberArray = new JSONArray();
                    ArrayList<UserInfo> authMembers = request.removedContacts;
                    if (authMembers != null)
                    {
                        for (UserInfo authMember : authMembers)
                        {
                            JSONObject authMemberObject = new JSONObject();
                            try
                            {
                                authMemberObject.put("EmployeeId", authMember.userId);
                                authMemberObject.put("Editable", authMember.status);
                            }
                            catch (JSONException e)
                            {
                                // the member is sent with the fields written so far
                            }
                            authMemberArray.put(authMemberObject);
                        }
                    }
                    params.add(new Pair<>("AuthMember", authMemberArray));
                    params.add(new Pair<>("Language", AppUtil.getDefaultLocale()));
                    // Sends the parameters with the request's context string as the progress
                    // message. The outcome is handled by the listener set above.
                    request.sendJsonRequest(params, request.context.getString(R.string.process_message_handle), null);
                }
                else
                {
                    // Update path: only header fields are sent, with no member arrays. Member
                    // changes for an existing group go through the picker instead.
                    UpdateGroupHeaderApi request = new UpdateGroupHeaderApi(
                            AddressBookEditContactGroupActivity.this,
                            companyId, groupId, chName, enName, userCampId, true); 
                    request.listener = new EditGroupSaveCallback(this);

                    ArrayList params = new ArrayList<>();
                    params.add(new Pair<>("CompanyId", request.loginKey));
                    params.add(new Pair<>("GroupId", request.companyId));
                    params.add(new Pair<>("GroupNameCh", request.campId));
                    params.add(new Pair<>("GroupNameEng", request.groupId));
                    params.add(new Pair<>("GroupEmail", request.groupEmail));
                    params.add(new Pair<>("Modifier", request.groupName));
                    params.add(new Pair<>("Language", AppUtil.getDefaultLocale()));
                    request.sendJsonRequest(params, request.context.getResources().getString(R.string.process_message_update), null);
                }
            }
            // Returns true whether or not validation passed, so the save item counts as handled.
            return true;
        }
        else if (res == R.id.action_save_contact_cancel || res == android.R.id.home)
        {
            // Cancel and Up both go through onBackPressed, so unsaved names trigger the same
            // confirmation as the back key.
            onBackPressed();
            return true;
        }

        return false;
    }

}

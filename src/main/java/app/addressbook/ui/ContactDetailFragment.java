/*
 * Shows one address-book contact taken from the host activity's intent: labelled detail fields, a
 * tappable list of actions (VoIP call, mobile, company line, email, chat), extra rows built from
 * tags, the contact's groups and a delete button. When VoIP is on and the contact has a campId,
 * onActivityCreated first shows a spinner and sends a QueryPersonRequest with a LoginCallback;
 * otherwise it calls populateDetails directly. populateDetails appends to the shared actionItems
 * list and othersContainer layout, so onActivityResult clears both before filling them again after
 * an edit. Phone taps go through the static dialog helpers into placeCall, which may store the
 * call in the pending fields until onRequestPermissionsResult resumes it.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.addressbook.AddressBookEditContactActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;

import app.model.AccountInfo;
import app.model.ContactRecord;
import app.addressbook.CallHelper;
import app.chat.ChatHelper;
import app.contacts.ContactTable;
import app.model.AddressBookContact;
import app.model.TagGroup;
import app.ui.AppUtil;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import freecall.api.QueryPersonRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ContactDetailFragment extends Fragment {

    /**
     * Spinner created in onActivityCreated just before the account lookup is sent.
     */
    public Dialog progressDialog;

    /**
     * Set once in onCreate. It decides whether call dialogs offer a GSM choice and whether a phone
     * tap that opened no dialog shows the call_alert toast.
     */
    public boolean gsmAvailable;

    /**
     * Read in onCreate from the intent extra keyed by the class name, and replaced in
     * onActivityResult after a successful edit. populateDetails dereferences it without a null
     * check.
     */
    public AddressBookContact contact;
    public String companyId;
    public String userCampId;
    /**
     * When true, the edit menu is not inflated and the delete button is hidden.
     */
    public boolean readOnly;
    /**
     * populateDetails adds the VoIP action only when this is non-null, can use VoIP and has a
     * non-empty accountId. The click handler for that action does nothing while it is null.
     */
    public ContactRecord qcallInfo;

    /**
     * Holds the other-info rows. Its child at index 0 is kept, and rows are inserted and removed
     * starting at index 1.
     */
    public LinearLayout othersContainer;
    /**
     * Reset by every populateDetails call. It becomes true only when a tag that is not Phone or
     * Email has at least one value. Otherwise a single no_info row is added.
     */
    public boolean hasOtherInfo = false;
    public Activity activity;
    /**
     * Backing list for the action SimpleAdapter. Each map has the keys image, actionHead and
     * actionItem, and may have textColor. populateDetails only appends, so the list must be
     * cleared before the next fill.
     */
    public ArrayList<HashMap<String, Object>> actionItems = new ArrayList<>();

    /**
     * Arguments of a placeCall that is waiting for phone permission. pendingName holds the
     * phoneType argument.
     */
    public boolean hasPendingCall = false;
    public String pendingNumber;
    public String pendingName;

    /**
     * Base index for othersContainer: NONE + 1 = 1 is the first slot after the fixed first child.
     */
    public static final int NONE = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	   super.onActivityCreated(savedInstanceState);
	   activity = getActivity();
	   // With a null contact nothing is filled in. The lookup runs only when VoIP is enabled and
	   // campId is non-empty; otherwise the details are filled at once.
	   if (contact != null) {
		  AccountInfo vo = CallHelper.getVoipSettings(getActivity());
		  if (vo != null && vo.useVoip && contact != null
			 && contact.campId != null && contact.campId.length() > 0) {
                progressDialog = LoadingDialog.createSpinnerDialog(getActivity());
			 // look up the contact's account before filling in the details
			 QueryPersonRequest request = new QueryPersonRequest(getActivity(),
				contact.campId, companyId, userCampId, false);
			 request.listener = new LoginCallback(this);
			 request.queryPerson();
		  } else {
			 populateDetails();
		  }
	   }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
	   setHasOptionsMenu(true);
        gsmAvailable = AppUtil.isPhoneAvailable(getActivity());
	   // All inputs come from the host activity's intent. A missing contact extra leaves contact
	   // null, and onActivityCreated then fills nothing. ReadOnly defaults to false.
	   contact = getActivity().getIntent().getParcelableExtra(AddressBookContact.class.getName());
	   companyId = getActivity().getIntent().getStringExtra("CompanyId");
	   userCampId = getActivity().getIntent().getStringExtra("UserCampId");
	   readOnly = getActivity().getIntent().getBooleanExtra("ReadOnly", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   if (!readOnly) {
		  inflater.inflate(R.menu.addressbook_contact_edit, menu);
	   }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   return inflater.inflate(R.layout.fragment_addressbook_contact_detail, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	   // Opens the edit screen with request code 2, forwarding the same CompanyId and UserCampId
	   // extras and the current contact. onActivityResult matches on that code.
	   if (item.getItemId() == R.id.action_edit_contact) {
		  // edit contact
		  Bundle b = new Bundle();
		  b.putString("CompanyId", companyId);
		  b.putString("UserCampId", userCampId);
		  if (contact != null) {
			 b.putParcelable(AddressBookContact.class.getName(), contact);
		  }
            Intent intent = new Intent(activity, AddressBookEditContactActivity.class);
		  intent.putExtras(b);
		  startActivityForResult(intent, 2);
		  return true;
	   }
	   return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	   // Only request code 2 with result code 3 refreshes the view. The "update" extra defaults to
	   // true, so a result that omits it still refreshes whenever it carries a contact.
	   if (requestCode == 2) {
		  if (resultCode == 3) {
			 // update view
			 if (intent != null) {
				boolean needUpdate = intent.getBooleanExtra("update", true);
				AddressBookContact temp = intent.getParcelableExtra(AddressBookContact.class.getName());
				if (needUpdate && temp != null) {
				    // update GUI
				    contact = temp;
				    // The container may be unset if populateDetails has not run yet, for example
				    // while the account lookup is still pending, so it is fetched from the view
				    // here.
				    if (othersContainer == null) {
                            othersContainer = (LinearLayout) getView()
                                    .findViewById(R.id.addressbook_contact_detail_others_parent);
				    }
				    // Drops every row after the first child. For example, 4 children give
				    // removeViews(1, 3), leaving only index 0. Any exception from the removal is
				    // ignored.
				    int count = othersContainer.getChildCount();
				    if (count > NONE + 1) {
					   try {
						  othersContainer.removeViews(NONE + 1, count - (NONE + 1));
					   } catch (Exception e) {}
				    }

				    // populateDetails appends to this list, so without clearing it every action
				    // would appear twice after an edit.
				    if (actionItems != null) {
					   actionItems.clear();
				    }
				    populateDetails();
				}
			 }
		  }
	   }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
						   String[] permissions,
						   int[] grantResults) {
	   // Code 181 is handled as the phone-permission reply. Any other code goes to the superclass.
	   if (requestCode == 181) {
		  if (PermissionUtils.allGranted(grantResults)) {
			 // Resumes the stored call with checkPermission false so that permission is not
			 // requested again.
			 placeCall(hasPendingCall, pendingNumber, pendingName, false);
		  } else {
			 Toast.makeText(getActivity(), R.string.alert_no_permission_phone, Toast.LENGTH_SHORT).show();
		  }
		  // The pending call is discarded whether permission was granted or refused.
		  hasPendingCall = false;
		  pendingNumber = null;
		  pendingName = null;
	   } else {
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	   }
    }

    /**
     * Treats null, the empty string and the literal "null" in any letter case as missing. For
     * example, "NULL" gives the no_info text, while a single space is returned unchanged.
     */
    public final String textOrNoInfo(String text) {
	   if (text == null) {
		  return getString(R.string.no_info);
	   } else if (text.equals("")) {
		  return getString(R.string.no_info);
	   } else if (text.equalsIgnoreCase("null")) {
		  return getString(R.string.no_info);
	   }
	   return text;
    }

    /**
     * When headTextColor is null, no textColor key is stored, and the view binder then uses its
     * default colors: black for the head and dark gray for the item.
     */
    public void addActionItem(int icon, String actionHead, String actionItem,
				Integer headTextColor) {
	   HashMap<String, Object> item = new HashMap<String, Object>();
	   item.put("image", icon);
	   item.put("actionHead", actionHead);
	   item.put("actionItem", actionItem);
	   if (headTextColor != null) {
		  item.put("textColor", headTextColor);
	   }
	   actionItems.add(item);
    }

    /**
     * If the inflated row lacks either text view, the exception is caught and the row is dropped
     * without a message. Every row is inserted at index 1, so rows appear in reverse call order:
     * adding A then B gives [first, B, A].
     */
    public void addOtherInfoRow(String itemHeader, String itemContent) {
        ViewGroup view = (ViewGroup) View.inflate(activity, R.layout.dynamicview_addressbook_otherinfo, null);
	   try {
            TextView header = (TextView) view.findViewById(R.id.addressbook_contact_detail_others_title);
            TextView content = (TextView) view.findViewById(R.id.addressbook_contact_detail_others_info);
		  header.setText(itemHeader);
		  content.setText(itemContent);
	   } catch (Exception e) {
		  return;
	   }
	   // insert after the first child of the container
	   othersContainer.addView(view, NONE + 1);
    }

    /**
     * Must run after the view exists, and returns early otherwise. Action items are appended in
     * this order: VoIP, mobile, company line, email, tag phones and emails, then chat.
     */
    public final void populateDetails() {
	   if (getView() == null) {
		  return;
	   }
	   hasOtherInfo = false;
        TextView name = (TextView) getView().findViewById(R.id.addressbook_contact_detail_name);
        TextView enterpriseName = (TextView) getView()
                .findViewById(R.id.addressbook_contact_detail_enterprisename);
	   TextView name_chinese = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_chinesename);
	   TextView name_english = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_englishname);
	   TextView personal_phone = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_phone);
	   TextView personal_account = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_camp);
	   TextView company_name = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_name);
	   TextView company_tel = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_tel);
	   TextView company_ext = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_ext);
	   TextView company_fax = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_fax);
	   TextView company_mail = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_mail);
	   TextView company_title = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_jobname);
	   TextView company_address = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_company_address);
        TextView tvGroup = (TextView) getView()
                .findViewById(R.id.addressbook_contact_detail_group);
	   TextView delete = (TextView) getView().findViewById(
			 R.id.addressbook_contact_detail_delete);
        LinearLayout othersParent = (LinearLayout) getView()
                .findViewById(R.id.addressbook_contact_detail_others_parent);
	   // Stored so that addOtherInfoRow and onActivityResult can reach the same layout.
	   this.othersContainer = othersParent;
        LinearLayout actiionParent = (LinearLayout) getView()
                .findViewById(R.id.addressbook_contact_detail_actionlayout);
        ListView actionList = (ListView) getView()
                .findViewById(R.id.addressbook_contact_detail_action);

	   // The English name is appended as it is, without the no_info substitution used for the
	   // Chinese name.
	   name.setText(textOrNoInfo(contact.nameCh) + "  " + contact.nameEng);
	   // Only null is checked here, so an empty comName still gets the prefix.
	   if (contact.comName != null) {
		  enterpriseName.setText(getString(R.string.title_addressbook_personal)
				+ " " + contact.comName);
	   } else {
		  enterpriseName.setText(getString(R.string.call_phone));
	   }
	   name_chinese.setText(textOrNoInfo(contact.nameCh));
	   name_english.setText(textOrNoInfo(contact.nameEng));
	   personal_phone.setText(textOrNoInfo(contact.comMobile));
	   personal_account.setText(textOrNoInfo(contact.campId));
	   company_name.setText(textOrNoInfo(contact.comName));
	   company_tel.setText(textOrNoInfo(contact.comPhone));
	   company_ext.setText(textOrNoInfo(contact.comExtension));
	   company_fax.setText(textOrNoInfo(contact.comFax));
	   company_mail.setText(textOrNoInfo(contact.comEmail));
	   company_title.setText(textOrNoInfo(contact.jobName));
	   company_address.setText(textOrNoInfo(contact.comAddress));

	   boolean qcallServiceOn = false;
        AccountInfo ai = CallHelper.getVoipSettings(getActivity());
	   if (ai != null && ai.useVoip) {
		  qcallServiceOn = true;
	   }
	   if (qcallServiceOn && qcallInfo != null && qcallInfo.canUseVoip
			 && qcallInfo.accountId != null && qcallInfo.accountId.length() > 0) {
		  // update qcall info panel
		  Integer headerTextColor = null;
		  // Accounts not registered in the app get a gray head. Registered ones keep the binder's
		  // default black.
		  if (!qcallInfo.registeredApp) {
			 headerTextColor = new Integer(0xffacacac); // gray
		  }
		  String qcallId = getString(R.string.app_name_freecall);
		  String header = qcallId;
		  // The head is always the app name; the item is aliasAccount when present, else
		  // contact.campId.
		  if (qcallInfo.aliasAccount != null && qcallInfo.aliasAccount.length() > 0) {
			 header = qcallInfo.aliasAccount;
			 addActionItem(R.drawable.img_icon_qcall, qcallId, header,
				    headerTextColor);
		  } else {
			 addActionItem(R.drawable.img_icon_qcall, qcallId, contact.campId,
				    headerTextColor);
		  }
	   }
	   // update action panel
	   if (contact.comMobile != null && !contact.comMobile.isEmpty()) {
		  addActionItem(R.drawable.img_phone, getString(R.string.addressbook_personal_phone), contact.comMobile, null);
	   }
	   if (contact.comPhone != null && !contact.comPhone.isEmpty()) {
		  // The extension is joined to the number with a comma. For example, phone 021234 with
		  // extension 55 gives "021234,55".
		  if (contact.comExtension != null && !contact.comExtension.isEmpty()) {
            addActionItem(R.drawable.img_icon_mvpn, getString(R.string.addressbook_personal_company_tel),
				    contact.comPhone + "," + contact.comExtension, null);
		  } else {
            addActionItem(R.drawable.img_icon_mvpn, getString(R.string.addressbook_personal_company_tel),
				    contact.comPhone, null);
		  }
	   }
	   if (contact.comEmail != null && !contact.comEmail.isEmpty()) {
		  addActionItem(R.drawable.img_icon_mail,
				getString(R.string.addressbook_personal_company_mail),
				contact.comEmail, null);
	   }

	   // other fields
        ArrayList<TagGroup> tags = contact.otherAttributes;
	   if (tags != null) {

		  // Tags of type Phone or Email (any case) become action items; every other type becomes
		  // rows in the others panel. tag.groupType and tag.tags must be non-null.
		  for (TagGroup tag : tags) {

			 if (tag.groupType.equalsIgnoreCase("Phone")) {
                    for (String value : tag.tags) {
                        addActionItem(R.drawable.img_icon_mvpn, getString(R.string.call_phone), value, null);
				    }
			 } else if (tag.groupType.equalsIgnoreCase("Email")) {
                    for (String value : tag.tags) {
                        addActionItem(R.drawable.img_icon_mail, getString(R.string.send_mail), value, null);
				    }
			 } else {
				    // Only a tag with at least one value counts as other info; an empty tag adds
				    // no rows.
				    if (tag.tags.size() > 0) {
					   hasOtherInfo = true;
				    }
				    for (String e : tag.tags) {
					   addOtherInfoRow(tag.groupName, e);
				    }
			 }
		  }
	   }

	   if (!hasOtherInfo) {
        addOtherInfoRow(getString(R.string.addressbook_personal_info_other), getString(R.string.no_info));
	   }

	   // update action panel again
	   if (contact.campId != null && !contact.campId.isEmpty() ) {
        addActionItem(R.drawable.img_icon_chat, getString(R.string.send_message), contact.campId, null);
	   }

	   // With no actions at all, the whole action panel is hidden and no adapter or click listener
	   // is set.
	   if (actionItems.isEmpty()) {
		  actiionParent.setVisibility(View.GONE);
	   } else {
		  actiionParent.setVisibility(View.VISIBLE);

		  // build the array used by SimpleAdapter
		  String cmdIcon = "image";
		  String cmdHeader = "actionHead";
		  String cmdItem = "actionItem";
		  String headerTextColor = "textColor";
        // textColor is mapped to both text views so the binder runs for each of them, even when
        // the map lacks that key and the value passed in is null. The earlier actionHead and
        // actionItem bindings receive Strings, for which the binder returns false, so
        // SimpleAdapter sets the text itself.
        String[] cmd = new String[]{cmdIcon, cmdHeader, cmdItem, headerTextColor,
				headerTextColor};
        int[] field = new int[]{R.id.ivIcon, R.id.tvActionHead, R.id.tvActionItem,
				R.id.tvActionHead, R.id.tvActionItem};

		  // setup the adapter
        SimpleAdapter adapter = new SimpleAdapter(activity, actionItems, R.layout.fragment_addressbook_detail_item, cmd,
				field);
		  // A null or Integer value on either text view sets its color and returns true. Returning
		  // false for any other value leaves the default String-to-text binding in place.
		  adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			 @Override
			 public boolean setViewValue(View view, Object data,
							 String textRepresentation) {
				if (R.id.tvActionHead == view.getId()) {
				    if (data == null) {
					   ((TextView) view).setTextColor(0xff000000);
					   return true;
				    } else if (data instanceof Integer) {
					   ((TextView) view).setTextColor(((Integer) data)
							 .intValue());
					   return true;
				    }
				} else if (R.id.tvActionItem == view.getId()) {
				    if (data == null) {
					   ((TextView) view).setTextColor(0xff4d4d4d); // darkgray
					   return true;
				    } else if (data instanceof Integer) {
					   ((TextView) view).setTextColor(((Integer) data)
							 .intValue());
					   return true;
				    }
				}
				return false;
			 }
		  });
		  actionList.setAdapter(adapter);
		  // resize
		  ListAdapter listAdapter = actionList.getAdapter();
		  if (listAdapter != null) {
			 // Sets the ListView's height to padding plus every row's measured height plus the
			 // dividers between rows, so all rows show without inner scrolling. For example, 3
			 // rows of 60 px, padding of 10 + 10 and 1 px dividers give 20 + 180 + 2 = 202.
			 int totalHeight = actionList.getPaddingTop()
				    + actionList.getPaddingBottom();
			 for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, actionList);
				if (listItem instanceof ViewGroup) {
				    listItem.setLayoutParams(new ViewGroup.LayoutParams(
						  ViewGroup.LayoutParams.FILL_PARENT,
						  ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				// measure(0, 0) passes UNSPECIFIED size specs, so each row reports its natural
				// height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			 }
			 ViewGroup.LayoutParams params = actionList.getLayoutParams();
			 params.height = totalHeight
				    + (actionList.getDividerHeight() * (listAdapter
					   .getCount() - 1));
			 actionList.setLayoutParams(params);
			 actionList.requestLayout();
		  }
		  // setup item click listener
		  actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 @Override
			 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {
				// Starts true, so the no-GSM toast can fire only on the phone path, when the
				// helper opened no dialog.
				boolean called = true;
				HashMap<String, Object> listData = (HashMap<String, Object>) parent
					   .getItemAtPosition(position);
				String actionHead = (String) listData.get("actionHead"); // actionHead
				String actionItem = (String) listData.get("actionItem");
				// The icon resource serves as the action type. img_icon_mvpn marks both the
				// company line and the Phone tags, so both take the same path.
				int icon = (Integer) listData.get("image");
				if (R.drawable.img_icon_mail == icon) {
				    try {
					   if (actionItem != null && !actionItem.isEmpty()) {
						  Intent emailIntent = new Intent(
								Intent.ACTION_SEND);
						  emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[]{actionItem});
						  emailIntent.setType("message/rfc822");
						  startActivity(Intent.createChooser(emailIntent,
								getString(R.string.choose_email_client)));
					   }
				    } catch (ActivityNotFoundException ex) {
					   Log.e("AddressBookContactDetailFragment", "sendEmail failed");
				    }
                } else if (R.drawable.img_icon_chat == icon) {
                    // The chat title falls back from the Chinese name, to the English name, to the
                    // campId shown in the row.
                    String chatTo = contact.nameCh;
                    if (chatTo == null || chatTo.isEmpty()) {
                        chatTo = contact.nameEng;
                        if (chatTo == null || chatTo.isEmpty()) {
                            chatTo = actionItem;
                        }
                    }
                    ChatHelper helper = new ChatHelper(activity);
                    helper.startChat(actionItem, chatTo);
				} else if ((R.drawable.img_phone == icon || R.drawable.img_icon_mvpn == icon)) {
				    try {
					   if (R.drawable.img_phone == icon) {
						  // The two icons use separate helpers. They differ in the dialog icon,
						  // the choice listener and the GSM phoneType, "4" or "5".
						  called = ContactDetailFragment.showPhoneCallDialog(
								    ContactDetailFragment.this, actionHead,
								    actionItem);
					   } else {
						  called = ContactDetailFragment.showIconPhoneCallDialog(
								    ContactDetailFragment.this, actionHead,
								    actionItem);
					   }
				    } catch (ActivityNotFoundException ex) {
					   Log.e("AddressBookContactDetailFragment", "Call failed");
				    }
                    // Fires only when GSM is unavailable and no choice dialog was shown, meaning
                    // nothing was dialled.
                    if (!gsmAvailable && !called) {
					   Toast.makeText(activity, getString(R.string.call_alert),
							 Toast.LENGTH_SHORT).show();
				    }
                } else if (R.drawable.img_icon_qcall == icon) {
                    // make call
                    String phoneNumber = contact.campId;
					// Dials contact.campId. Nothing happens when qcallInfo is null.
					ContactRecord qci = qcallInfo;
					if (qci != null) {
					    if (qci.registeredApp) {
						   if (qci.effectiveAccount) {
							  // A registered account with an effective status is called straight
							  // away over VoIP, with phoneType "1" and a permission check.
							  placeCall(true, phoneNumber, "1", true);
						   } else {
							  CallHelper.showNotEffectiveDialog(getActivity(), phoneNumber,
									userCampId, new SyncCallback (
									      ContactDetailFragment.this), false);
						   }
					    } else {
						   CallHelper.showNotInUseDialog(getActivity(),
								 phoneNumber, userCampId, null);
					    }
					}
				}
			 }
		  });
	   }
	   // update group info view
        ArrayList<String> groups = contact.groups;
	   // Joins the group names by stripping the list brackets, so [A, B] is shown as "A, B".
	   if (groups != null && groups.size() > 0) {
		  tvGroup.setText(groups.toString().replace("[", "").replace("]", ""));
	   } else {
        tvGroup.setText(R.string.no_info);
	   }
	   if (readOnly) {
		  delete.setVisibility(View.GONE);
	   } else {
		  delete.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				// The phonebookId is read at click time, so it follows any contact replaced after an
				// edit.
				String member = contact.phonebookId;
				new AlertDialog.Builder(activity)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
					   .setTitle(R.string.delete_confirm)
                            .setPositiveButton(android.R.string.ok, new PhonebookSubmitListener(ContactDetailFragment.this, member))
                            .setNegativeButton(android.R.string.cancel,
                                    new NoOpDialogListener(
                                            ContactDetailFragment.this)
                            ).show();
			 }
		  });
	   }
    }

    /**
     * Writes one outgoing-call row to ContactTable. If both names are empty, the dialled number is
     * stored as chineseName and englishName is null; otherwise both names are stored as they are.
     * phoneType goes to dialtype and dialType to costtype, and an empty dialType becomes "1".
     * dialType must be non-null, and companyId comes from the contact, not from the fragment
     * field.
     */
    public static void recordCallHistory(ContactDetailFragment fragment, String toNumber, String
            phoneType, String dialType, String receiverId, String receiverCompanyId) {

        // Formats the timestamp as yyyy-MM-dd HH:mm:ss with US digits, in the device's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        String userCampId = fragment.userCampId;
        String companyId = fragment.contact.companyId;
        String cnName = fragment.contact.nameCh;
        String enName = fragment.contact.nameEng;
        if (cnName == null || cnName.length() <= 0) {
            if (enName == null || enName.length() <= 0) {
                cnName = toNumber;
                enName = null;
            } else {
                cnName = fragment.contact.nameCh;
                enName = fragment.contact.nameEng;
            }
        } else {
            cnName = fragment.contact.nameCh;
            enName = fragment.contact.nameEng;
        }
        String dialedDate = sdf.format(now);
        if (dialType.length() == 0) {
            dialType = "1";
        }
        ContactTable ct = new app.contacts.ContactTable(fragment.activity, 0);
        ContentValues values = ContentValuesHelper.of("userCampId", userCampId, "companyId", companyId);
        values.put("companyCode", (String) null);
        values.put("employeeId", (String) null);
        values.put("chineseName", cnName);
        values.put("englishName", enName);
        values.put("dialNumber", toNumber);
        values.put("dialledDate", dialedDate);
        values.put("dataType", "E");
        values.put("dialtype", phoneType);
        values.put("directiontype", "1");
        values.put("receivetype", "0");
        values.put("costtype", dialType);
        values.put("receiverid", receiverId);
        values.put("receivercompanyid", receiverCompanyId);
        values.put("displayName", (String) null);
        ct.insert(values);
    }

    /**
     * Returns true only when the choice dialog is shown. The direct GSM path returns false even
     * though it starts a call, and so does the case where nothing can be dialled. The dialog lists
     * VoIP first and GSM second, if GSM is available, and ContactSendListener receives the tapped
     * index.
     */
    public static boolean showPhoneCallDialog(ContactDetailFragment fragment, String actionHead, String
            actionItem) {
        boolean called = false;
        AccountInfo vo = CallHelper.getVoipSettings(fragment.getActivity());
        if (vo != null && vo.useVoip && vo.callOutLine && vo.isOutboundEnabled()) {
            // 顯示選單
            String[] items = null;
            if (fragment.gsmAvailable) {
                items = new String[]{fragment.getString(R.string.freecalll_call_qcall), fragment.getString(R.string
                        .freecalll_call_gsm)};
            } else {
                items = new String[]{fragment.getString(R.string.freecalll_call_qcall)};
            }
            new AlertDialog.Builder(fragment.getActivity())
                    .setIcon(R.drawable.img_phone)
                    .setTitle(actionHead)
                    .setItems(items, new ContactSendListener(fragment, actionItem))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            called = true;
        } else {
            // gsm
            if (fragment.gsmAvailable) {
                // disable qcall, call to actionItem via gsm
                fragment.placeCall(false, actionItem, "4", true);
            }
        }
        return called;
    }

    /**
     * Same flow as showPhoneCallDialog, but the dialog uses the img_icon_phone icon and
     * GroupDialogListener, and the direct GSM call uses phoneType "5".
     */
    public static boolean showIconPhoneCallDialog(ContactDetailFragment fragment, String actionHead, String
            actionItem) {
        boolean called = false;
        AccountInfo vo = CallHelper.getVoipSettings(fragment.getActivity());
        if (vo != null && vo.useVoip && vo.callOutLine && vo.isOutboundEnabled()) {
            // 顯示選單
            String[] items = null;
            if (fragment.gsmAvailable) {
                items = new String[]{fragment.getString(R.string.freecalll_call_qcall), fragment.getString(R.string.freecalll_call_gsm)};
            } else {
                items = new String[]{fragment.getString(R.string.freecalll_call_qcall)};
            }
            new AlertDialog.Builder(fragment.getActivity())
                    .setIcon(R.drawable.img_icon_phone)
                    .setTitle(actionHead)
                    .setItems(items, new GroupDialogListener(fragment, actionItem))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            called = true;
        } else {
            // gsm
            if (fragment.gsmAvailable) {
                // disable qcall, call to actionItem via gsm
                fragment.placeCall(false, actionItem, "5", true);
            }
        }
        return called;
    }

    /**
     * When checkPermission is set and permission is not yet granted, the arguments are stored and
     * the call stops here, to be resumed from onRequestPermissionsResult. For a VoIP call,
     * phoneType is passed on as the name to reportDialType and startCallSimple, and a null value
     * skips the call. A GSM call needs both number and phoneType to be non-null.
     */
    public final void placeCall(boolean isQcall, final String number, final String phoneType, boolean checkPermission) {
        Activity activity = getActivity();
        boolean permissionGranted = !checkPermission || PermissionUtils.requestCallPhoneFromFragment(getActivity(), this);
        if (!permissionGranted) {
            hasPendingCall = isQcall;
            pendingNumber = number;
            pendingName = phoneType;
            return;
        }
        if (isQcall) {
            final String name = phoneType;
            if (name != null) {
                // With no network, the VoIP call is not started; only a toast is shown.
                if (!AppUtil.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.error_message_no_network, Toast.LENGTH_SHORT).show();
                } else {
                    CallHelper.reportDialType(getActivity(), userCampId, name, number, null, null, "2");
                    CallHelper.startCallSimple(getActivity(), number, contact.campId, contact.companyId, contact.nameCh,
                            contact.nameEng, name);
                }
            }
        } else if (number != null && phoneType != null) {
            // A GSM call first asks for confirmation showing the number. On confirm it reports
            // dial type "1", dials, and records history with cost type "1". If no dialler activity
            // exists, the call_alert toast is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(number);
            final String name = phoneType;
            final String n = number;
            builder.setPositiveButton(R.string.title_call, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // for dial type report
                        CallHelper.reportDialType(getActivity(), userCampId, name, n, null, null, "1");

                        // dial GSM
                        FileUtils.dialNumber(getActivity(), n);
                        // record history
                        ContactDetailFragment.recordCallHistory(ContactDetailFragment.this, n,
                                phoneType, "1", contact.campId, contact.companyId);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getString(R.string.call_alert), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

}

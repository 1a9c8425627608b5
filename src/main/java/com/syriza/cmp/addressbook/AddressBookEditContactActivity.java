/*
 * Lets the user edit an existing address-book contact or create a new one, then sends it to the
 * server. onCreate fills the form from the contact passed in the intent, wires the groups row to a
 * picker screen, and calls loadContacts, which makes the shared list of extra attribute types
 * available and then rebuilds the extra rows from the contact's saved attributes. Each extra row
 * pairs a spinner of attribute types with a text input. On save the rows are folded into one
 * TagGroup per type, types without text are dropped, and an update request is sent when the
 * contact has a phonebookId, otherwise an add request. Back, Cancel and Up all go through
 * onBackPressed, which asks for confirmation once a name has been typed.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.addressbook.ui.ContactFieldReader;
import app.addressbook.ui.ContactNameSavedCallback;
import app.addressbook.ui.ContactUpdateCallback;

import app.contact.api.AddPhonebookRequest;
import app.contact.api.OtherAttributeListRequest;
import app.contact.api.UpdatePhonebookApi;

import app.model.AddressBookContact;
import app.model.OtherAttributeInfo;
import app.model.TagGroup;

import app.ui.AppUtil;

import adapters.TextItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class AddressBookEditContactActivity extends Activity {

	/**
	 * Form fields bound in onCreate; all but groupInput are looked up and cast as EditText, and
	 * saving reads each of them back into contact.
	 */
	public EditText chineseNameInput;
	public TextView englishNameInput;
	public TextView phoneInput;
	public TextView campInput;
	public TextView companyNameInput;
	public TextView companyTelInput;
	public TextView companyExtInput;
	public TextView companyFaxInput;
	public TextView companyMailInput;
	public TextView jobNameInput;
	public TextView companyAddressInput;
	public TextView groupInput;

	/**
	 * One TagGroup per attribute type, rebuilt from companyContacts by buildContactItems before
	 * each save and then trimmed to the types whose rows received text.
	 */
	public ArrayList<TagGroup> contactItems;
	/**
	 * Shared by all instances. Once created, it stays non-null for the life of the process, and the
	 * list is fetched from the server again only while it is empty.
	 */
	public static ArrayList<OtherAttributeInfo> companyContacts;
	/**
	 * False from the start of loadContacts until the attribute list is available; while false the
	 * add button only shows a toast.
	 */
	public boolean contactsLoaded;
	public LinearLayout othersContainer;
	public View addOthersButton;

	/**
	 * The contact being edited, never null once onCreate has run; saving writes the form into it
	 * and onActivityResult stores the picked groups in it.
	 */
	public AddressBookContact contact;
	public String companyId;
	/**
	 * Sent as the modifier on update and as the creator on add, and passed on to the group picker.
	 */
	public String userCampId;

	/**
	 * Same object as this, kept so the anonymous listeners can use it as their Context.
	 */
	public Activity activity;

	/**
	 * Calls the base back handling directly, so the confirm dialog in the overriding onBackPressed
	 * is skipped.
	 */
	public void exitActivity() {
		super.onBackPressed();
	}

	/**
	 * Maps null and the text "null" in any letter case to an empty string, e.g. "NULL" gives ""
	 * while "Null Co" is returned unchanged.
	 */
	public final String nullToEmpty(String _string) {
		if (_string == null)
			return "";
		else if (_string.equalsIgnoreCase("null"))
			return "";
		else
			return _string;
	}

	/**
	 * Makes the attribute types available, then restores the saved rows and rebuilds contactItems,
	 * either once the server answers or at once when the shared list already holds data.
	 */
	public final void loadContacts() {

		contactsLoaded = false;
		if (companyContacts == null || companyContacts.isEmpty()) {
			// The list is created before the request is sent. Any later call takes the else
			// branch once the list holds data, and fetches again while it is empty.
			companyContacts = new ArrayList<>();
			// load contacts first
			OtherAttributeListRequest request = new OtherAttributeListRequest(this,
				companyId, AppUtil.getDefaultLocale(), false);
			request.listener = new OtherAttributeListRequest.OtherAttributeListCallback() {
				@Override
				public void onResult(Context context, ArrayList<OtherAttributeInfo> lists) {
					// Marked loaded even when the answer is null or empty; the list then stays
					// empty and the add button fetches again on its next press.
					contactsLoaded = true;
					if (lists != null && lists.size() > 0) {
						companyContacts.clear();
						companyContacts.addAll(lists);
					}
					// Restoring rows needs the spinner types, so it happens only after the list is
					// filled.
					restoreOtherRows();
					buildContactItems();
				}
			};

			ArrayList<Pair<String, String>> requestKeyValue = new ArrayList<Pair<String, String>>();
			requestKeyValue.add(new Pair<String, String>("CompanyId", request.companyId));
			requestKeyValue.add(new Pair<String, String>("Language", request.employeeId));
			request.sendJsonRequest(requestKeyValue, request.context.getString(R.string.loading_data), null);
		} else {
			contactsLoaded = true;
			restoreOtherRows();
			buildContactItems();
		}
	}

	/**
	 * Clearing the previous list first also empties it for anyone still holding that same list,
	 * such as contact.otherAttributes after an earlier save on this screen.
	 */
	public final void buildContactItems() {
		if (contactItems != null)
			contactItems.clear();
		// build contact-items
		contactItems = new ArrayList<>();
		for (OtherAttributeInfo info : companyContacts) {
			TagGroup group = new TagGroup(info.id, info.name, info.type, null);
			contactItems.add(group);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves at once when both name fields are empty; otherwise asks first, and OK leaves
		// through exitActivity.
		if (chineseNameInput.getText().toString().isEmpty() && englishNameInput.getText().toString().isEmpty()) {
			super.onBackPressed();
		} else {
			AlertDialog d = new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.addressbook_personal_alert1)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							exitActivity();
						}

					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						// Cancel only dismisses the dialog and keeps the user on the form.
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked Cancel button
						}
					})
					.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_addressbook_editcontact);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);

		othersContainer = (LinearLayout) findViewById(R.id.addressbook_contact_add_others_parent);
		addOthersButton = findViewById(R.id.addressbook_contact_add_others);

		// get the data from previous intent
		contact = getIntent().getParcelableExtra(AddressBookContact.class.getName());

		companyId = getIntent().getStringExtra("CompanyId");
		userCampId = getIntent().getStringExtra("UserCampId");

		chineseNameInput = (EditText) findViewById(R.id.addressbook_contact_edit_chinesename);
		englishNameInput = (EditText) findViewById(R.id.addressbook_contact_edit_englishname);
		phoneInput = (EditText) findViewById(R.id.addressbook_contact_edit_phone);
		campInput = (EditText) findViewById(R.id.addressbook_contact_edit_camp);
		companyNameInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_name);
		companyTelInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_tel);
		companyExtInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_ext);
		companyFaxInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_fax);
		companyMailInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_mail);
		jobNameInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_jobname);
		companyAddressInput = (EditText) findViewById(R.id.addressbook_contact_edit_company_address);
		groupInput = (TextView) findViewById(R.id.addressbook_contact_edit_group);

		// An existing contact fills the form; without one a blank contact is made so later code
		// can write into it.
		if (contact != null) {
			chineseNameInput.setText(nullToEmpty(contact.nameCh));
			englishNameInput.setText(nullToEmpty(contact.nameEng));
			phoneInput.setText(nullToEmpty(contact.comMobile));
			campInput.setText(nullToEmpty(contact.campId));
			companyNameInput.setText(nullToEmpty(contact.comName));
			companyTelInput.setText(nullToEmpty(contact.comPhone));
			companyExtInput.setText(nullToEmpty(contact.comExtension));
			companyFaxInput.setText(nullToEmpty(contact.comFax));
			companyMailInput.setText(nullToEmpty(contact.comEmail));
			jobNameInput.setText(nullToEmpty(contact.jobName));
			companyAddressInput.setText(nullToEmpty(contact.comAddress));
		} else {
			contact = new AddressBookContact();
		}
		// The groups row opens the assign screen, which hands back the picked ids and names.
		showGroups();
		// Opens the picker with request code 1 and the current group ids and names;
		// onActivityResult reads the picker's answer.
		groupInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, AddressBookContactAssignGroupActivity.class);
				intent.putExtra("CompanyId", companyId);
				intent.putExtra("UserCampId", userCampId);
				intent.putExtra("groupIds", contact.groupIds);
				intent.putExtra("groupNames", contact.groups);
				startActivityForResult(intent, 1);
			}
		});

		// Runs after the fields and contact are set, because restoring rows reads contact and adds
		// views to othersContainer.
		loadContacts();

		addOthersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A row is added only when the types are loaded and non-empty; a loaded but empty
				// list starts a new fetch, while a fetch still in progress only shows the toast.
				if (contactsLoaded) {
					if (companyContacts != null && companyContacts.size() > 0)
						addOtherRow(null, null);
					else {
						Toast.makeText(activity, R.string.addressbook_personal_alert3, Toast.LENGTH_SHORT)
								.show();
						loadContacts();
					}
				} else {
					Toast.makeText(activity, R.string.addressbook_personal_alert3, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/**
	 * Builds one extra row from a spinner over companyContacts, a text input and a remove icon.
	 * defaultStyle picks the spinner entry by type, ignoring case, and content prefills the input;
	 * both are null for a blank row.
	 */
	public void addOtherRow(String defaultStyle, String content) {
		final ViewGroup row = (ViewGroup) View.inflate(this,
				R.layout.dynamicview_addressbook_selectandinput, null);

		try {
			Spinner spinner = (Spinner) row.findViewById(R.id.addressbook_contact_select);
			EditText input = (EditText) row.findViewById(R.id.addressbook_contact_input);
			ImageView cancel = (ImageView) row.findViewById(R.id.addressbook_contact_cancel);
			spinner.setAdapter(new TextItemAdapter(activity, companyContacts));
			int position = -1;
			if (defaultStyle != null) {
				// The loop does not stop at a match, so with repeated types the last one wins;
				// e.g. types [phone, mail, PHONE] with defaultStyle "phone" select index 2.
				for (int i = 0; i < companyContacts.size(); i++) {
					if (companyContacts.get(i).type.equalsIgnoreCase(defaultStyle)) {
						position = i;
					}
				}
			}
			if (-1 < position) {
				spinner.setSelection(position);
			}
			if (content != null) {
				input.setText(content);
			}
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					othersContainer.removeView(row);
				}
			});
		} catch (Exception e) {
			// If any lookup or setup step throws, the row is dropped and nothing is added to the
			// container.
			return;
		}

		// Inserted before the container's last child; in an empty container the index is -1, which
		// ViewGroup treats as adding at the end.
		othersContainer.addView(row, othersContainer.getChildCount() - 1);
	}

	/**
	 * Adds one row per saved tag and uses the group's type to preselect the spinner; a group
	 * holding tags a and b gives two rows.
	 */
	public final void restoreOtherRows() {
		if (contact != null && contact.otherAttributes != null && contact.otherAttributes.size() > 0) {
			for (final TagGroup group : contact.otherAttributes) {
				for (final String tag : group.tags) {
					addOtherRow(group.groupType, tag);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.addressbook_contact_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_save_contact_ok:
				// At least one name is required; through nullToEmpty, a field holding just the
				// text "null" also counts as empty.
				if (nullToEmpty(chineseNameInput.getText().toString())
						.isEmpty()
						&& nullToEmpty(englishNameInput.getText().toString())
						.isEmpty()) {
					Toast.makeText(AddressBookEditContactActivity.this,
							getString(R.string.addressbook_personal_alert2), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Starts from fresh groups with no tags, so saving twice does not add the same
					// row text twice.
					buildContactItems();
					contact.nameCh = nullToEmpty(chineseNameInput.getText().toString());
					contact.nameEng = ContactFieldReader.normalizeText(englishNameInput, this);
					contact.comMobile = ContactFieldReader.normalizeText(phoneInput, this);
					contact.campId = ContactFieldReader.normalizeText(campInput, this);
					contact.comName = ContactFieldReader.normalizeText(companyNameInput, this);
					contact.comPhone = ContactFieldReader.normalizeText(companyTelInput, this);
					contact.comExtension = ContactFieldReader.normalizeText(companyExtInput, this);
					contact.comFax = ContactFieldReader.normalizeText(companyFaxInput, this);
					contact.comEmail = ContactFieldReader.normalizeText(companyMailInput, this);
					contact.jobName = ContactFieldReader.normalizeText(jobNameInput, this);
					contact.comAddress = ContactFieldReader.normalizeText(companyAddressInput, this);
					if (othersContainer.getChildCount() > 3) {
						for (int i = 0; i < othersContainer.getChildCount(); i++) {
							View view = othersContainer.getChildAt(i);
							// Each extra row is a RelativeLayout; its non-empty text becomes a tag
							// of the group whose groupId matches the id of the type chosen in the
							// row's spinner.
							if (view.getClass().getName() == RelativeLayout.class
									.getName()) {
								Spinner spinner = ((Spinner) view
										.findViewById(R.id.addressbook_contact_select));
								EditText editText = ((EditText) view
										.findViewById(R.id.addressbook_contact_input));
								if (!editText.getText().toString().isEmpty()) {
									for (int j = 0; j < contactItems.size(); j++) {
										if (contactItems
												.get(j)
												.groupId
												.equalsIgnoreCase(((OtherAttributeInfo) spinner.getSelectedItem()).id)) {
											TagGroup group = contactItems.get(j);
											String tag = editText.getText().toString();
											if (group.tags == null) {
												group.tags = new ArrayList<>();
											}
											group.tags.add(tag);
										}
									}
								}
							}
						}
					}

					// 留下非空
					Iterator<TagGroup> iterator = contactItems.iterator();
					// Keeps only groups that got at least one tag; e.g. a row phone=123 plus an
					// empty mail row leave just the phone group.
					while (iterator.hasNext()) {
						ArrayList<String> tags = iterator.next().tags;
						if (tags != null && tags.size() > 0) {
							continue;
						}
						iterator.remove();
					}

					// When no extra attributes remain, the contact carries null instead of an
					// empty list.
					if (contactItems.size() > 0)
						contact.otherAttributes = contactItems;
					else
						contact.otherAttributes = null;

					// A phonebookId marks a contact already stored on the server, so it is
					// updated; otherwise it is added as new under this screen's companyId.
					if (contact.phonebookId != null) {
						// edit
						contact.modifier = userCampId;
						UpdatePhonebookApi apiUpdatePhonebook = new UpdatePhonebookApi(
								AddressBookEditContactActivity.this, contact, true);
						apiUpdatePhonebook.listener = new ContactUpdateCallback(AddressBookEditContactActivity.this);
						ArrayList<Pair<String, String>> requestKeyValue = new ArrayList<Pair<String, String>>();
						requestKeyValue.add(new Pair<String, String>("CompanyId", apiUpdatePhonebook.contact.companyId));
						requestKeyValue.add(new Pair<String, String>("PhonebookId", apiUpdatePhonebook.contact.phonebookId));
						requestKeyValue.add(new Pair<String, String>("NameCh", apiUpdatePhonebook.contact.nameCh));
						requestKeyValue.add(new Pair<String, String>("NameEng", apiUpdatePhonebook.contact.nameEng));
						requestKeyValue.add(new Pair<String, String>("ComName", apiUpdatePhonebook.contact.comName));
						requestKeyValue.add(new Pair<String, String>("ComPhone", apiUpdatePhonebook.contact.comPhone));
						requestKeyValue.add(new Pair<String, String>("ComExtension", apiUpdatePhonebook.contact.comExtension));
						requestKeyValue.add(new Pair<String, String>("ComFax", apiUpdatePhonebook.contact.comFax));
						requestKeyValue.add(new Pair<String, String>("ComMobile", apiUpdatePhonebook.contact.comMobile));
						requestKeyValue.add(new Pair<String, String>("ComEmail", apiUpdatePhonebook.contact.comEmail));
						requestKeyValue.add(new Pair<String, String>("ComAddress", apiUpdatePhonebook.contact.comAddress));
						requestKeyValue.add(new Pair<String, String>("Photo", apiUpdatePhonebook.contact.jobName));
						requestKeyValue.add(new Pair<String, String>("CampId", apiUpdatePhonebook.contact.campId));
						requestKeyValue.add(new Pair<String, String>("Creator", apiUpdatePhonebook.contact.creator));
						requestKeyValue.add(new Pair<String, String>("Modifier", apiUpdatePhonebook.contact.modifier));
						// Groups and extra attributes are each sent as a single string, built by
						// the contact's getBelongGroupId and getOtherAttribute.
						requestKeyValue.add(new Pair<String, String>("BelongGroupId", apiUpdatePhonebook.contact.getBelongGroupId()));
						requestKeyValue.add(new Pair<String, String>("OtherAttribute", apiUpdatePhonebook.contact.getOtherAttribute()));
						apiUpdatePhonebook.sendJsonRequest(requestKeyValue,
								apiUpdatePhonebook.context.getResources().getString(R.string.process_message_update), null);
					} else {
						// save as new
						contact.creator = userCampId;
						contact.companyId = companyId;
						AddPhonebookRequest apiAddPhonebook = new AddPhonebookRequest(
								AddressBookEditContactActivity.this, contact, true);
						apiAddPhonebook.listener = new ContactNameSavedCallback(AddressBookEditContactActivity.this);
						ArrayList<Pair<String, String>> requestKeyValue = new ArrayList<Pair<String, String>>();
						requestKeyValue.add(new Pair<String, String>("CompanyId", apiAddPhonebook.phonebook.companyId));
						requestKeyValue.add(new Pair<String, String>("NameCh", apiAddPhonebook.phonebook.nameCh));
						requestKeyValue.add(new Pair<String, String>("NameEng", apiAddPhonebook.phonebook.nameEng));
						requestKeyValue.add(new Pair<String, String>("ComName", apiAddPhonebook.phonebook.comName));
						requestKeyValue.add(new Pair<String, String>("ComPhone", apiAddPhonebook.phonebook.comPhone));
						requestKeyValue.add(new Pair<String, String>("ComExtension", apiAddPhonebook.phonebook.comExtension));
						requestKeyValue.add(new Pair<String, String>("ComFax", apiAddPhonebook.phonebook.comFax));
						requestKeyValue.add(new Pair<String, String>("ComMobile", apiAddPhonebook.phonebook.comMobile));
						requestKeyValue.add(new Pair<String, String>("ComEmail", apiAddPhonebook.phonebook.comEmail));
						requestKeyValue.add(new Pair<String, String>("ComAddress", apiAddPhonebook.phonebook.comAddress));
						requestKeyValue.add(new Pair<String, String>("Photo", apiAddPhonebook.phonebook.jobName));
						requestKeyValue.add(new Pair<String, String>("CampId", apiAddPhonebook.phonebook.campId));
						requestKeyValue.add(new Pair<String, String>("Creator", apiAddPhonebook.phonebook.creator));
						requestKeyValue.add(new Pair<String, String>("Modifier", apiAddPhonebook.phonebook.modifier));
						requestKeyValue.add(new Pair<String, String>("BelongGroupId", apiAddPhonebook.phonebook.getBelongGroupId()));
						requestKeyValue.add(new Pair<String, String>("OtherAttribute", apiAddPhonebook.phonebook.getOtherAttribute()));
						apiAddPhonebook.sendJsonRequest(requestKeyValue,
								apiAddPhonebook.context.getString(R.string.process_message_handle), null);
					}
				}
				return true;
			case R.id.action_save_contact_cancel:
				onBackPressed();
				return true;
			// Up, like Cancel, goes through onBackPressed so the typed-name check applies.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only answers from the group picker with result code 1 and data are used; any other
		// result leaves the groups unchanged.
		if (requestCode == 1 && resultCode == 1 && data != null) {
			contact.groupIds = data.getStringArrayListExtra("groupIds");
			contact.groups = data.getStringArrayListExtra("groupNames");
			showGroups();
		}
	}

	public void showGroups() {
		// Shows the group names joined by a comma and space, e.g. [A, B] becomes "A, B"; null
		// shows an empty row.
		groupInput.setText(contact.groups == null ? "" : android.text.TextUtils.join(", ", contact.groups));
	}

}

/*
 * Shows the detail screen for one contact and turns each of the contact's numbers, addresses and
 * attachments into a tappable row that dials, mails, chats or opens an editor. onCreate reads ids
 * and flags from the launching intent. onActivityCreated gets the contact from that intent, from a
 * server request or from a local table lookup, then calls loadLocationPrefs and loadQCallContact.
 * Both paths end in refreshDetailView, which rebuilds actionList, ActionAdapter, the tabs and the
 * pager from the fields. Taps go through the static show*CallOptions helpers into dial, which can
 * pause for the phone permission and resume in onRequestPermissionsResult. Attachment edits come
 * back through onActivityResult, which patches contactAttributes and actionList in place.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.friend.FriendQRCodeTabHostActivity;
import com.syriza.cmp.library.FileUtils;

import app.model.AccountInfo;
import app.model.ContactRecord;
import app.contact.api.AddContactApi;
import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.PersonalSettingQuery;
import app.contact.api.UpdatePersonalSettingRequest;
import app.addressbook.CallHelper;
import app.chat.ChatHelper;
import app.contacts.ContactTable;
import app.contacts.PersonalInfoDao;
import database.CallDatabaseHelper;
import app.model.Group;
import app.model.PhoneRule;
import app.model.UserProfile2;
import freecall.api.QueryPersonRequest;
import app.addressbook.ui.AddResultCallback2;
import app.addressbook.ui.AddressPageChangeListener;
import app.addressbook.ui.AddressSendConfirmListener;
import app.addressbook.ui.CallHistoryFragment;
import app.addressbook.ui.ContactDeleteDialogListener;
import app.addressbook.ui.ContactImportCallback;
import app.addressbook.ui.ContactSaveDialogListener;
import app.addressbook.ui.ContentValuesFactory;
import app.addressbook.ui.CursorHelper;
import app.addressbook.ui.NoOpDialogClickListener;
import app.addressbook.ui.PhoneCallDialogListener;
import app.addressbook.ui.PhonebookSelectCallback;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.ui.SessionStore;
import app.ui.SkypeDialer;
import app.ui.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own tab listener, so that selecting a tab moves the pager to the page with the
 * same index.
 */
public class AddressBookDetailFragment extends Fragment implements TabHost.OnTabChangeListener
{
	/**
	 * Matched together with Activity.RESULT_OK in onActivityResult. That result carries a
	 * ContactInfoString, which is sent to the server before anything local changes.
	 */
	private static final int REQUEST_EDIT_QRCODE = 0;
	/**
	 * Request code used when the attachment editor is started from a row tap.
	 */
	private static final int REQUEST_MODIFY_CONTENT = 20;
	/**
	 * The editor's result is handled only when it comes back with this custom code, not RESULT_OK.
	 */
	private static final int RESULT_MODIFY_CONTENT = 21;
	/**
	 * Only permission results with this code resume the pending dial; any other code goes to the
	 * superclass.
	 */
	private static final int REQUEST_CALL_PERMISSION = 181;

	/**
	 * Created anew in every refreshDetailView and bound to the same list that is stored in
	 * actionList.
	 */
	public AddressBookDetailFragment.ActionAdapter actionAdapter;
	/**
	 * Each row is a map with keys such as "image", "actionHead", "actionItem" and "phoneNumber",
	 * plus the ActionAdapter attachment keys. Click handlers and ActionAdapter index into this
	 * list by row position, so it must stay the list the adapter was built with.
	 */
	public ArrayList<HashMap<String, Object>> actionList;

	/**
	 * Can be null until an async lookup finishes, and can stay null if no lookup finds anyone.
	 * Most methods below check for that; loadLocationPrefs and refreshDetailView past its null
	 * check do not.
	 */
	public UserProfile2 contact;
	public String currentUserCampId;
	public String companyId;
	public String email;

	/**
	 * VoIP record for the contact, from the local table or the server. While it is null, the VoIP
	 * row is left out and taps on VoIP rows do nothing.
	 */
	public ContactRecord qcallContact;
	public ViewPager viewPager;
	public DetailPagerAdapter pagerAdapter;
	public TabHost tabHost;
	public HorizontalScrollView horizontalScrollView;

	/**
	 * Set only when the VoIP record has to be fetched from the server. It is dismissed in the
	 * request callback.
	 */
	public Dialog loadingDialog;

	/**
	 * Result of AppUtil.isPhoneAvailable. It decides whether GSM choices, GSM fallbacks and the
	 * location-mismatch alert are offered at all.
	 */
	public boolean qcallAvailable;

	/**
	 * Filled from contact.getAttachments() on each refresh. onActivityResult edits these same
	 * objects and serialises the whole array back to the activity.
	 */
	public UserProfile2.Attachment[] contactAttributes;

	/**
	 * readOnly suppresses the add menu. editContactInfoMode makes attachment taps open the editor
	 * and also lists attachments with empty content.
	 */
	public boolean readOnly;
	public boolean editContactInfoMode;

	/**
	 * Filled from the "setting_location" preference, which has the form "code,inCompany". The ""
	 * defaults make getDialPrefix fall back to defaultCompanyCode.
	 */
	public String locationCode = "";
	public String locationInCompany = "";
	/**
	 * Copied from contact.siteCode. It is the target company in the phone-rule lookup of
	 * getDialPrefix.
	 */
	public String companyCode;
	public String userSiteCode = "";
	/**
	 * Filled from AddressBookTabHostActivity.getCurrentUserName. getDialPrefix uses it as the
	 * source company code when no usable location is set.
	 */
	public String defaultCompanyCode;
	/**
	 * The pending fields hold one deferred dial while the permission prompt is open.
	 * onRequestPermissionsResult clears them whatever the outcome.
	 */
	public boolean pendingPermissionCall = false;
	public String pendingDialNumber;
	public String pendingDialType;

	/**
	 * Reads only intent extras and shared helpers here; views and network work wait for
	 * onActivityCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		qcallAvailable = AppUtil.isPhoneAvailable(getActivity());

		Intent intent = getActivity().getIntent();
		contact = (UserProfile2) intent.getSerializableExtra(UserProfile2.class.getName());
		currentUserCampId = intent.getStringExtra("UserCampId");
		companyId = intent.getStringExtra("CompanyId");
		// If either id is missing or empty, both are replaced by the values from
		// AddressBookTabHostActivity. defaultCompanyCode is loaded in every case.
		if(currentUserCampId == null || currentUserCampId.length() == 0 || companyId == null || companyId.length() == 0){
			loadUserIds(true);
		} else {
			loadUserIds(false);
		}

		// Read after the ids are set. onCreateOptionsMenu and refreshDetailView depend on these
		// flags.
		readOnly = intent.getBooleanExtra("ReadOnly", false);
		editContactInfoMode = intent.getBooleanExtra("EditContactInfoMode", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must contain tvName, tvEnterpriseName, pager, horizontalScrollView,
		// action_next rows and android.R.id.tabhost, because refreshDetailView and ActionAdapter
		// look them up by id.
		View view = inflater.inflate(R.layout.fragment_addressbook_detail2, container, false);
		return view;
	}

	/**
	 * Runs the location check, then starts loading the contact. Every loading path ends in a
	 * refresh, except an Action extra other than "loadEmployee".
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The mismatch alert needs both a network connection and a phone-capable device.
		if(AppUtil.isNetworkConnected(getActivity()) && qcallAvailable){
			UserPreferences prefs = new UserPreferences(getActivity());
			// String.split drops trailing empty strings. So the default "Unknow Location," yields
			// one element, "Unknow Location", and "A,1" yields "A". Three or more parts make
			// location "".
			String locationSetting = prefs.preferences.getString("setting_location","Unknow Location,");
			String[] loc = locationSetting.split(",");
			String location;
			switch (loc.length) {
				case 1: {
					location = loc[0];
					break;
				}
				case 2: {
					location = loc[0];
					break;
				}
				default: {
					location = "";
				}
			}
			// The system preference file name comes from the package name, after the literal
			// package is remapped. current_user is read from that file only when SessionStore has
			// no user yet.
			String SETTINGS_NAME = getActivity().getPackageName();
			if ("com.syriza.cmp.freecall".equals(SETTINGS_NAME)){
				SETTINGS_NAME = "com.syriza.cmp";
			}
			SharedPreferences pref = getActivity().getSharedPreferences(SETTINGS_NAME + ".preference.system", Context.MODE_PRIVATE);
			if(SessionStore.currentUser == null){
				SessionStore.currentUser = pref.getString("current_user", "");
			}
			String user = SessionStore.currentUser;
			PersonalInfoDao personalInfoDao = new PersonalInfoDao(getActivity());
			// With no group for the user, userSiteCode stays "". Any non-empty location then
			// differs from it, and the alert can still show.
			Group group = personalInfoDao.findByUserId(user);
			if(group != null){
				userSiteCode = group.siteCode;
			}
			// 当前所在地与用户站点不一致时提示
			if(userSiteCode != null && !userSiteCode.equals(location) && !locationSetting.equals("Unknow Location,") && getActivity() != null){
				// The alert is informational only; its button listener is NoOpDialogClickListener.
				new android.app.AlertDialog.Builder(getActivity())
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(R.string.dial_confirm)
						.setPositiveButton(android.R.string.ok, new NoOpDialogClickListener(this))
						.show();
			}
		}
		// A contact passed in the intent is used as is. Otherwise the "Action" extra decides how
		// it is looked up, and only "loadEmployee" is handled.
		if(contact != null) {
			loadLocationPrefs();
			loadQCallContact(getActivity());
			logOpenView(getActivity(), currentUserCampId, "Company", currentUserCampId, contact.accountId);
		} else {
			final Bundle bundle = getActivity().getIntent().getExtras();
			if (bundle != null) {
				final FragmentActivity context = getActivity();
				// Fetched records are written back through this table with updateByAccountId, so
				// the local copy follows the server.
				final ContactTable contactTable = new ContactTable(context, 3);
				String action = bundle.getString("Action");
				if(action.equals("loadEmployee")) {
					String userCampId = bundle.getString("UserCampId");
					String companyId = bundle.getString("CompanyId");
					String companyCode = bundle.getString("CompanyCode");
					String employeeId = bundle.getString("EmployeeID");
					String campId = bundle.getString("CampId");
					String searchKeyWord = bundle.getString("SearchKeyWord");
					if(AppUtil.isNetworkConnected(context)) {
						// Comparing ignoring case selects the user's own record, which is fetched
						// as personal settings instead of through an employee search.
						if(campId != null && campId.equalsIgnoreCase(userCampId)) {
							// 自己
							PersonalSettingQuery query = new PersonalSettingQuery(context,companyId,userCampId,true);
							// The contact is replaced only on a non-null result. loadQCallContact
							// runs anyway so the view is refreshed, and it shows no_info if there
							// is still no contact. The getActivity check skips this when the
							// fragment has detached.
							query.listener = new PersonalSettingQuery.PersonalSettingListener() {
								@Override
								public void onSettingReceived(Context context, UserProfile2 userProfile2) {
									if(userProfile2 != null) {
										contact = userProfile2;
										contactTable.updateByAccountId(userProfile2);
										loadLocationPrefs();
									}
									if(getActivity() != null) {
										loadQCallContact(context);
									}
								}
							};
							query.fetchPersonalSetting();
						} else {
							// 查询
							CompanyEmployeeListRequest request = new CompanyEmployeeListRequest(
									context, companyId, userCampId, searchKeyWord, campId, companyCode, employeeId, true);
							// Shows the request's progress indicator while the employee search
							// runs.
							request.task.showProgress = true;
							request.listener = new CompanyEmployeeListRequest.CompanyEmployeeListCallback(){
								@Override
								public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> users, String searchKey) {
									// Only the first returned employee is used. An empty or null
									// list keeps the current contact, which is null on this path.
									if (users != null && users.size() != 0) {
										contact = users.get(0);
										contactTable.updateByAccountId(contact);
										loadLocationPrefs();
									}
									if (getActivity() != null) {
										loadQCallContact(context);
									}
									if(contact != null) {
										logOpenView(context, currentUserCampId, "Company", currentUserCampId, contact.accountId);
									} else {
										logOpenView(context, currentUserCampId, "Company", currentUserCampId, "");
									}
								}
							};
							request.sendRequest();
						}
					} else {
						// 离线显示
						UserProfile2 user = null;
						// Offline lookup order is employeeId, then campId, then searchKeyWord.
						// Only the first id that is present is tried, even when it finds nothing.
						if(employeeId != null) {
							// 优先使用employeeId
							user = contactTable.getEmployeeById(employeeId);
						} else if(campId != null) {
							// 尝试campId
							UserProfile2 offlineUser = null;
							// Each column is read by name. getColumnIndexOrThrow throws
							// IllegalArgumentException if a column is missing, so the table must
							// have every column named below.
							Cursor cursor = contactTable.query(null, "accountId =?", new String[]{campId}, null);
							if(cursor != null){
								if(cursor.getCount() > 0) {
									String companyId2 = CursorHelper.getStringColumn(cursor, "companyId");
									String companyName = cursor.getString(cursor.getColumnIndexOrThrow("companyName"));
									String siteCode = cursor.getString(cursor.getColumnIndexOrThrow("siteCode"));
									String accountId = cursor.getString(cursor.getColumnIndexOrThrow("accountId"));
									String employeeId2 = cursor.getString(cursor.getColumnIndexOrThrow("employeeId"));
									String chineseName = cursor.getString(cursor.getColumnIndexOrThrow("chineseName"));
									String englishName = cursor.getString(cursor.getColumnIndexOrThrow("englishName"));
									String entGroupNameChn = cursor.getString(cursor.getColumnIndexOrThrow("entGroupName"));
									String groupCode = cursor.getString(cursor.getColumnIndexOrThrow("groupCod"));
									String groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
									String mail = cursor.getString(cursor.getColumnIndexOrThrow("email"));
									String extInfo = cursor.getString(cursor.getColumnIndexOrThrow("extensionNo"));
									String mVPNNo = cursor.getString(cursor.getColumnIndexOrThrow("mvpn"));
									String phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
									String remark = cursor.getString(cursor.getColumnIndexOrThrow("other1"));
									String other2 = cursor.getString(cursor.getColumnIndexOrThrow("other2"));
									String other3 = cursor.getString(cursor.getColumnIndexOrThrow("other3"));
									String photoUrl = cursor.getString(cursor.getColumnIndexOrThrow("personalImageUrl"));
									String photoNativeUrl = cursor.getString(cursor.getColumnIndexOrThrow("personalImageDir"));
									String flag = cursor.getString(cursor.getColumnIndexOrThrow("inContactList"));
									String mixName = cursor.getString(cursor.getColumnIndexOrThrow("searchName"));
									String jobName = cursor.getString(cursor.getColumnIndexOrThrow("JobName"));
									String dataType = cursor.getString(cursor.getColumnIndexOrThrow("DataType"));
									String contactInfoString = cursor.getString(cursor.getColumnIndexOrThrow("contactInfoString"));
									String scmOpen = cursor.getString(cursor.getColumnIndexOrThrow("scmOpenFlag"));
									String designOpen = cursor.getString(cursor.getColumnIndexOrThrow("designOpenFlag"));
									String sipCode = cursor.getString(cursor.getColumnIndexOrThrow("sipAlias"));
									String dScmOpen = cursor.getString(cursor.getColumnIndexOrThrow("dScmOpenFlag"));
									String dDesignOpen = cursor.getString(cursor.getColumnIndexOrThrow("dDesignOpenFlag"));
									String companyPhone = cursor.getString(cursor.getColumnIndexOrThrow("companyPhone"));
									String agentCymeRixId = cursor.getString(cursor.getColumnIndexOrThrow("agentCymeRixId"));
									String agentName = cursor.getString(cursor.getColumnIndexOrThrow("agentName"));
									String extensionNosJson = cursor.getString(cursor.getColumnIndexOrThrow("extensionNoInfo"));
									String sipAccount = cursor.getString(cursor.getColumnIndexOrThrow("departmentCombineData"));
									// The constructor arguments are positional and must follow the
									// UserProfile2 constructor's order. Four more fields are set
									// afterwards from differently named columns; sipAccount comes
									// from departmentCombineData and is later shown as the
									// enterprise name.
									offlineUser = new UserProfile2(companyId2,companyName,siteCode,accountId,employeeId2,
											chineseName,englishName,entGroupNameChn,groupCode,groupName,mail,extInfo,
											mVPNNo,phone,remark,other2,other3,photoUrl,photoNativeUrl,flag,mixName,
											jobName,dataType,contactInfoString,scmOpen,designOpen,sipCode,dScmOpen,
											dDesignOpen,companyPhone);
									offlineUser.nickname = agentCymeRixId;
									offlineUser.statusMessage = agentName;
									offlineUser.extensionNosJson = extensionNosJson;
									offlineUser.sipAccount = sipAccount;
								}
								// The cursor is closed whether or not it had rows.
								cursor.close();
							}
							user = offlineUser;
						} else if(searchKeyWord != null) {
							// 根据关键字搜索
							ArrayList<UserProfile2> offlineUsers = contactTable.searchEmployees(searchKeyWord);
							// No keyword match leaves the contact unchanged, which is null on this
							// path.
							if(offlineUsers.size() == 0) {
								user = null;
							} else {
								user = offlineUsers.get(0);
							}
						}
						if (user != null) {
							// 找到
							contact = user;
							// loadLocationPrefs needs a non-null contact, so it runs only when one
							// was found.
							loadLocationPrefs();
						}
						// The offline path refreshes directly and never loads qcallContact, so no
						// VoIP row appears.
						scheduleRefresh(true);
						if(contact != null) {
							logOpenView(context, currentUserCampId, "Company", currentUserCampId, contact.accountId);
						} else {
							logOpenView(context, currentUserCampId, "Company", currentUserCampId, "");
						}
					}
				}
			}
		}
	}

	/**
	 * Called again whenever refreshDetailView invalidates the menu, so the items follow the loaded
	 * contact.
	 */
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is cleared first, so each invalidate rebuilds it from scratch.
		menu.clear();
		if (editContactInfoMode)
		{
			// In edit mode only the user's own record gets the QR code item. Outside edit mode,
			// non-read-only records of other people get the add item once a contact is loaded;
			// isOwnAccount is false when contact is null.
			if(isOwnAccount())
			{
				inflater.inflate(R.menu.qrcode, menu);
			}
		}
		else if (!readOnly && !isOwnAccount() && contact != null && !isOwnAccount())
		{
			inflater.inflate(R.menu.addressbook_favorite_add, menu);
		}

	}

	/**
	 * Needs a non-null contact. Location fields change only when qcallAvailable; otherwise they
	 * keep their earlier values, "" at first. "A,1" gives locationCode "A" and locationInCompany
	 * "1". The default gives "Unknow Location" and "", which getDialPrefix treats as no location.
	 */
	public void loadLocationPrefs(){
		companyCode = contact.siteCode;
		if(qcallAvailable) {
			UserPreferences prefs = new UserPreferences(getActivity());
			String location = prefs.preferences.getString("setting_location","Unknow Location,");
			String[] loc = location.split(",");
			switch (loc.length) {
				case 1: {
					locationCode = loc[0];
					locationInCompany = "";
					break;
				}
				case 2: {
					locationCode = loc[0];
					locationInCompany = loc[1];
					break;
				}
				default: {
					locationCode = "";
					locationInCompany = "";
				}
			}
		}
	}

	//This method will be called when a MenuItem is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here fall through to the superclass.
		switch (item.getItemId()) {
			case R.id.action_qrcode: {
				Intent intentQRCode = new Intent(getActivity(), FriendQRCodeTabHostActivity.class);
				intentQRCode.putExtra("CurrentUser", currentUserCampId);
				intentQRCode.putExtra("CurrentTab", "MyQRCodeFragment");
				startActivity(intentQRCode);
				break;
			}
			case R.id.menuItemAdd: {
				// The saved variant of the choice list is used when isContactSaved is true.
				// onClick handles both variants by index only.
				int actionListId = R.array.addressbook_offline_action_employee;
				if (isContactSaved())
				{
					actionListId = R.array.addressbook_offline_action_employee_isContact; //已在通讯录中
				}
				new AlertDialog.Builder(getActivity())
						.setSingleChoiceItems(actionListId, -1, new DialogInterface.OnClickListener()
						{
							// Looks up the record in the table opened with 4 by employeeId and an
							// empty parent level, then updates it if found or inserts it if not.
							// isSaved records whether it existed before. On success, non-"E"
							// records are fetched again through PhonebookSelectCallback; "E"
							// records get their VoIP account stored by toggleFavorite.
							private void saveNormalContact(){
								ContactTable contactTable = new ContactTable(getActivity(), 4);
								UserProfile2 personalInfo = contactTable.getEmployee(contact.employeeId,"");
								int rows;
								boolean isSaved = true;
								if(personalInfo != null) {
									rows = contactTable.updateByEmployeeAndParentLevel(contact,"");
								} else {
									rows = contactTable.insertEmployee(contact,"");
									isSaved = false;
								}
								// When zero rows change, a record that already existed still shows
								// the "saved already" text; only a failed insert shows the failure
								// text.
								if(rows > 0) {
									if(isSaved) {
										Toast.makeText(getActivity(), getString(R.string.addressbook_offline_saved_already), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getActivity(), getString(R.string.addressbook_offline_saved), Toast.LENGTH_SHORT).show();
									}
									CompanyEmployeeListRequest request;
									// Data type "E" only stores the VoIP account. Other contacts are
									// re-fetched by employeeId to complete the saved entry.
									if(!contact.dataType.equals("E")) {
										request = new CompanyEmployeeListRequest(getActivity(),companyId,AddressBookTabHostActivity.getCurrentUserId(getActivity()),
												null,null,null,contact.employeeId,contact.companyId,
												0,0,contact.dataType,true);
										request.listener = new PhonebookSelectCallback(AddressBookDetailFragment.this, contactTable);
										request.sendRequest();
									} else {
										toggleFavorite(getActivity());
									}
								} else {
									if(isSaved) {
										Toast.makeText(getActivity(), getString(R.string.addressbook_offline_saved_already), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getActivity(), getString(R.string.addressbook_offline_save_failed), Toast.LENGTH_SHORT).show();
									}
								}
							}
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Index 0 saves offline and index 1 adds online; any other
									// index only dismisses the dialog.
									case 0: { //保存离线数据
										saveNormalContact();
										break;
									}
									case 1: { //添加在线数据
										{
											if (isContactSaved())
											{
												Toast.makeText(getActivity(), R.string.already_exists, Toast.LENGTH_LONG).show();
											}
											else
											{
												FragmentActivity appContext = getActivity();
												String userId = AddressBookTabHostActivity.getCurrentUserId(appContext);
												String companyCode = AddressBookTabHostActivity.getCompanyId(appContext);
												ArrayList<UserProfile2> users = new ArrayList<UserProfile2>();
												// The flag is set on the fragment's own contact
												// before the request is sent, and the same object is
												// put in the list.
												contact.inContactList= "Y";
												users.add(contact);
												AddContactApi addApi = new AddContactApi(appContext, companyCode, userId, users);
												addApi.listener = new AddResultCallback2(AddressBookDetailFragment.this, appContext);
												addApi.addContacts();
											}
										}
										break;
									}
								}
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				// Returning true stops the superclass from handling the add item.
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The server update comes first. Only after success are the contact, the two local tables
		// and the activity result updated, and the view rebuilt; a failure shows update_fail and
		// changes nothing.
		if (requestCode == REQUEST_EDIT_QRCODE && resultCode == Activity.RESULT_OK)
		{
			if(data != null && contact != null) {
				final String contactInfo = data.getStringExtra("ContactInfoString");
				if(contactInfo != null)
				{
					// The JSON string is parsed into attachments for the request; on success the
					// raw string itself is stored.
					UpdatePersonalSettingRequest req = new UpdatePersonalSettingRequest(getActivity(), contact.companyId, contact.accountId, UserProfile2.parseAttachments(contactInfo), true);
					req.listener = new UpdatePersonalSettingRequest.UpdatePersonalSettingCallback(){
						@Override
						public void onUpdated(Context context, boolean success) {
							if(success) {
								//更新界面
								contact.contactInfoString = contactInfo;
								//更新通讯录数据库记录
								new ContactTable(context,3).updateContactInfo(contact.accountId, contactInfo);
								new ContactTable(context,4).updateContactInfo(contact.accountId, contactInfo);

								final Activity activity = getActivity();
								if (activity != null) {
									Intent intentResult = new Intent();
									intentResult.putExtra("ContactInfoString", contactInfo);
									activity.setResult(Activity.RESULT_OK, intentResult);
								}
								refreshDetailView();
							} else {
								Toast.makeText(context, R.string.update_fail, Toast.LENGTH_SHORT).show();
							}
						}
					};
					req.sendRequest();
				}
			}
		} else if (requestCode == REQUEST_MODIFY_CONTENT && resultCode == RESULT_MODIFY_CONTENT)
		{
			// This branch assumes data is present; only AttCode is checked for null below.
			String contactCode = data.getStringExtra("AttCode");
			String contactValue = data.getStringExtra("ContactValue");
			String contactImHere = data.getStringExtra("ContactImHere");
			String contactSite = data.getStringExtra("ContactSite");
			String contactTitle = data.getStringExtra("ContactTitle");
			if(contactCode != null)
			{
				if(contactAttributes != null)
				{
					for(UserProfile2.Attachment att : contactAttributes)
					{
						// Only the first attachment with a matching code is updated. The title
						// changes only when a new one came back.
						if(contactCode.equals(att.code))
						{
							att.content = contactValue;
							att.imHere = contactImHere;
							att.site = contactSite;
							if(contactTitle != null)
							{
								att.name = contactTitle;
							}
							final Activity activity = getActivity();
							if (activity != null) {
								Intent intentResult = new Intent();
								// The whole attachment array is serialised, not just the edited
								// entry. The JSON keys are the same strings as the ActionAdapter
								// ITEM_KEY constants.
								UserProfile2.Attachment[] arrs = contactAttributes;
								JSONArray jsonArray = new JSONArray();
								if (arrs != null && arrs.length > 0) {
									for(UserProfile2.Attachment a1 : arrs) {
										JSONObject jsonObj = new JSONObject();
										try {
											jsonObj.put("AttCode",a1.code);
											jsonObj.put("AttType", a1.type);
											jsonObj.put("AttName", a1.name);
											jsonObj.put("AttContent", a1.content);
											jsonObj.put("AttImHere", a1.imHere);
											jsonObj.put("AttSite", a1.site);
											jsonObj.put("AttChangeName", a1.changeName);
											jsonObj.put("AttChangeHere", a1.changeHere);
											jsonObj.put("AttChangeSite", a1.changeSite);
										} catch (JSONException e) {}
										jsonArray.put(jsonObj);
									}
								}
								String str = jsonArray.toString();
								intentResult.putExtra("ContactInfoString",str);
								activity.setResult(Activity.RESULT_OK, intentResult);
							}
							break;
						}
					}
				}

				// 刷新界面
				if(actionList != null && actionAdapter != null)
				{
					// Searches from the end and patches the first row with the matching code. The
					// list is updated in place, and notifyDataSetChanged redraws it without a full
					// refresh.
					for(int index = actionList.size() - 1; index > -1; -- index)
					{
						HashMap<String, Object> map = actionList.get(index);
						if(contactCode.equals(map.get(AddressBookDetailFragment.ActionAdapter.ITEM_KEY_ATTR_CODE)))
						{
							map.put("actionItem", contactValue);
							map.put(AddressBookDetailFragment.ActionAdapter.ITEM_KEY_ATTR_IM_HERE, contactImHere);
							map.put(AddressBookDetailFragment.ActionAdapter.ITEM_KEY_ATTR_SITE, contactSite);
							if(contactTitle != null)
							{
								map.put("actionHead", contactTitle);
							}
							actionAdapter.notifyDataSetChanged();
							break;
						}
					}
				}

			}
		}
	}

	/**
	 * With checkPermission, a denied or pending permission stores the arguments and returns;
	 * onRequestPermissionsResult calls back with checkPermission false. The VoIP path needs a type
	 * name and a network connection. The GSM path asks for confirmation, dials and then saves a
	 * call record.
	 */
	public final void dial(boolean isQcall, String phoneNo, String typeName, boolean checkPermission)
	{
		if (checkPermission && !PermissionUtils.requestCallPhoneFromFragment(getActivity(), this)) {
			// 等待授权结果后再拨打
			pendingPermissionCall = isQcall;
			pendingDialNumber = phoneNo;
			pendingDialType = typeName;
			return;
		}
		if (isQcall)
		{
			if(typeName != null)
			{
				if (!AppUtil.isNetworkConnected(getActivity())) {
					Toast.makeText(getActivity(), R.string.error_message_no_network, Toast.LENGTH_SHORT).show();
					return;
				}
				// VoIP dials are reported with "2" here; the GSM confirmation below reports "1".
				CallHelper.reportDialType(getActivity(), currentUserCampId, typeName, phoneNo, null, null, "2");
				// Without a nickname, accountId, Chinese and English name describe the callee. Otherwise
				// the nickname and status are used.
				if (contact.getNicknameOrEmpty().isEmpty())
				{
					CallHelper.startCallSimple(getActivity(), phoneNo, contact.accountId,
							contact.companyId, contact.chineseName, contact.englishName, typeName);
				}
				else
				{
					CallHelper.startCallSimple(getActivity(), phoneNo, contact.getNicknameOrEmpty(),
							contact.companyId, contact.getStatusOrEmpty(), "", typeName);
				}
			}
		}
		else
		{
			// Without both a number and a type, the GSM path does nothing.
			if(phoneNo != null && typeName != null) {
				new AlertDialog.Builder(getActivity())
						.setMessage(phoneNo)
						.setPositiveButton(R.string.title_call, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									CallHelper.reportDialType(getActivity(), currentUserCampId, typeName, phoneNo, null, null, "1");
									FileUtils.dialNumber(getActivity(), phoneNo);
									// The record is saved only if FileUtils.dialNumber returned
									// without throwing, since it comes after that call.
									saveCallRecord(AddressBookDetailFragment.this, phoneNo, typeName, "1", contact.accountId, contact.companyId); //保存拨打记录
								}catch (ActivityNotFoundException e){
									Toast.makeText(getActivity(), getString(R.string.call_alert), Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		}
	}

	/**
	 * Builds one outgoing call-history row from the fragment's contact and inserts it. Needs
	 * fragment.contact to be non-null. The timestamp uses "yyyy-MM-dd HH:mm:ss" in the default
	 * time zone.
	 */
	public static void saveCallRecord(AddressBookDetailFragment fragment, String dialNumber, String dialType,
									   String costType, String receiverId, String receiverCompanyId) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		Date date=new Date();
		String userCampId = AddressBookTabHostActivity.getCurrentUserId(fragment.getActivity());
		String companyId = fragment.contact.companyId;
		// Local names and stored fields differ: employeeId holds contact.siteCode and userId holds
		// contact.employeeId.
		String employeeId = fragment.contact.siteCode;
		String userId = fragment.contact.employeeId;
		String chnName = ((fragment.contact.chineseName != null && fragment.contact.chineseName.length() > 0) ?
				fragment.contact.chineseName : (fragment.contact.englishName != null && fragment.contact.englishName.length() > 0) ? fragment.contact.chineseName : dialNumber);
		// With a Chinese name, the English name is used as is. Otherwise it is the English name if
		// non-empty, else null.
		String engName = ((fragment.contact.chineseName != null && fragment.contact.chineseName.length() > 0) ?
				fragment.contact.englishName : (fragment.contact.englishName != null && fragment.contact.englishName.length() > 0) ? fragment.contact.englishName : null);
		String dialledDate=sdf.format(date);
		String dataType = fragment.contact.dataType;
		// The direction and receive types are fixed. An empty costType becomes "1".
		String dirtype = "1";
		String rectype = "0";
		if (costType.length() == 0)
			costType = "1";
		String receiverid = receiverId;
		String receivercompanyid = receiverCompanyId;
		String disName = null;
		CallDatabaseHelper call_db;
		// The table opened with 0 is used through its CallDatabaseHelper type for the insert.
		call_db = new ContactTable(fragment.getActivity(), 0);
		// Columns are filled from differently named contact fields: companyCode from siteCode.
		ContentValues values = ContentValuesFactory.buildContentValues("userCampId", userCampId, "companyId", companyId);
		values.put("companyCode", employeeId);
		values.put("employeeId", userId);
		values.put("chineseName", chnName);
		values.put("englishName", engName);
		values.put("dialNumber", dialNumber);
		values.put("dialledDate", dialledDate);
		values.put("dataType", dataType);
		values.put("dialtype", dialType);
		values.put("directiontype", dirtype);
		values.put("receivetype", rectype);
		values.put("costtype", costType);
		values.put("receiverid", receiverid);
		values.put("receivercompanyid", receivercompanyid);
		values.put("displayName", disName);
		call_db.insert(values);
	}

	/**
	 * The account is looked up in local table 9 by companyId and accountId first, and fetched from the
	 * server only when missing.
	 */
	public final void loadQCallContact(Context context) {
		// The lookup needs VoIP settings with useVoip and a non-empty accountId. Otherwise, or
		// when a cached record is found, the view is refreshed on a later loop turn.
		AccountInfo info = CallHelper.getVoipSettings(context);
		if(info != null && info.useVoip && contact != null && contact.accountId != null
				&& contact.accountId.length() > 0) {
			// 取一次QCallContact
			ContactTable contactTable = new ContactTable(context,9);
			ContactRecord qcallAccount = contactTable.getAccount(contact.companyId, contact.accountId);
			if(qcallAccount != null) {
				qcallContact = qcallAccount;
				scheduleRefresh(true);
			} else {
				loadingDialog = LoadingDialog.createSpinnerDialog(context);
				QueryPersonRequest.PersonWithErrorListener listener = new QueryPersonRequest.PersonWithErrorListener(){
					@Override
					public void onPerson(Context context, ContactRecord contactInfo) {}

					@Override
					public void onPersonFailed(Context context, ContactRecord contactInfo, String errorCode) {
						// The query result is handled in this callback and may be null.
						// qcallContact is set and the view is rebuilt before the record is cached.
						qcallContact = contactInfo;
						refreshDetailView();
						// The record is cached only for a saved contact, or when the table opened
						// with 4 has a row for this employeeId with an empty parent level.
						boolean isSavedContact = isContactSaved();
						if(isSavedContact) {
							ContactTable contactTable = new ContactTable(context,9);
							contactTable.insertAccount(contactInfo);
						} else {
							if(contact != null) {
								ContactTable contactTable = new ContactTable(context,4);
								String userKey = contact.employeeId;
								int exist = 0;
								if(userKey != null) {
									Cursor cursor = contactTable.query(null,
											"employeeId = ? AND parentLevel = ?",
											new String[] {userKey, ""},
											null);
									if(cursor != null) {
										if(cursor.getCount() > 0) {
											exist = 1;
										}
										cursor.close();
									}
								}
								if(exist != 0) {
									ContactTable contactTable2 = new ContactTable(context,9);
									contactTable2.insertAccount(contactInfo);
								}
							}
						}
						if(loadingDialog != null) {
							loadingDialog.dismiss();
						}
						// Error toasts appear only when no record came back; a server error code
						// is put into the message.
						if(contactInfo == null) {
							if(errorCode != null) {
								Toast.makeText(context, context.getString(R.string.error_message_server_error) + errorCode
										+ context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, context.getString(R.string.error_message_connect_failed)
										+ context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
							}
						}
					}

				};
				QueryPersonRequest request = new QueryPersonRequest(context, contact.accountId, companyId, currentUserCampId, false);
				request.listener = listener;
				request.queryPerson();
			}
		} else {
			// VoIP disabled or no accountId: the view is still refreshed so the basic rows appear.
			scheduleRefresh(true);
		}
	}

	/**
	 * null maps to "" but "" and the text "null" map to the no_info string. So at the name line
	 * the English name is shown only when the Chinese name is null. An empty Chinese name shows
	 * no_info.
	 */
	public final String getDisplayText(final String text)
	{
		if (text == null)
		{
			return "";
		}
		else if (text.equals(""))
		{
			return (String) getResources().getText(R.string.no_info);
		}
		else if (text.equalsIgnoreCase("null"))
		{
			return (String) getResources().getText(R.string.no_info);
		}
		else
		{
			return text;
		}
	}

	/**
	 * Defers to contact.isVisible(); false while no contact is loaded.
	 */
	public final boolean isContactSaved()
	{
		if (contact != null)
		{
			return contact.isVisible();
		}
		return false;
	}

	/**
	 * Own account means currentUserCampId equals contact.accountId, ignoring case.
	 */
	public final boolean isOwnAccount()
	{
		// Returns false while contact is null; otherwise it calls equalsIgnoreCase on
		// currentUserCampId.
		if (contact != null)
		{
			String myCamp = contact.accountId;
			return currentUserCampId.equalsIgnoreCase(myCamp);
		}
		return false;
	}

	/**
	 * The three arrays are index-aligned: keys, a fixed second array, and the values openView,
	 * tapWho and findWho.
	 */
	public final void logOpenView(final Context context, final String userCampId, final String openView, final String tapWho, final String findWho)
	{
		AnalyticsLogger.logEvents(context, userCampId,
				new String[] {"OpenView", "WhoTap", "FindWho"},
				new String[] {"PersonalDetail", "", ""},
				new String[] {openView, tapWho, findWho});

	}
	/**
	 * Inserts or updates the VoIP account keyed by companyId and accountId.
	 */
	public final void toggleFavorite(Context context) {
		// Does nothing while qcallContact is null.
		if(qcallContact != null) {
			ContactTable contactTable = new ContactTable(context,9);
			ContactRecord qcall = contactTable.getAccount(qcallContact.companyId, qcallContact.accountId);
			if(qcall == null)
				contactTable.insertAccount(qcallContact);
			else
				contactTable.updateAccountInfo(qcallContact);
		}
	}

	// 刷新界面
	public final void refreshDetailView() {
		// 首先判断fragment是否已移除
		if(getView() == null) {
			// Returns early when the fragment has no view. Async callbacks can reach this after
			// the view is gone.
			return;
		}
		// With no contact, only the two header fields are set to no_info, and the list, tabs and
		// pager are left untouched.
		if(contact == null) {
			TextView tvContactName = (TextView)getView().findViewById(R.id.tvName);
			TextView tvCompanyName = (TextView)getView().findViewById(R.id.tvEnterpriseName);
			tvContactName.setText(R.string.no_info);
			tvCompanyName.setText(R.string.no_info);
			return;
		}
		// From here everything is rebuilt from scratch on each call: the rows, the adapter, the
		// tabs and the pager adapter.
		TextView tvContactName = (TextView)getView().findViewById(R.id.tvName);
		TextView tvCompanyName = (TextView)getView().findViewById(R.id.tvEnterpriseName);

		String contactName = getDisplayText(contact.chineseName);
		// The displayed name falls back to the English name only when getDisplayText returned "".
		tvContactName.setText(contactName.length() == 0? getDisplayText(contact.englishName) : contactName);
		// The enterprise-name field shows sipAccount, which for offline records comes from
		// departmentCombineData.
		tvCompanyName.setText(getDisplayText(contact.sipAccount));
		// Makes onCreateOptionsMenu run again, now that the contact and its ownership are known.
		getActivity().invalidateOptionsMenu();
		String empty = "".trim();
		// 解析数据
		String extNumber = contact.extensionNo.trim();
		// trim() is called directly, so these contact fields must be non-null here.
		String mvpn = contact.mvpn.trim();
		String phone = contact.phone.trim();
		String other1 = contact.other1.trim();
		String other2 = contact.other2.trim();
		String other3 = contact.other3.trim();
		// The nickname, when present, replaces accountId as the number shown and as the qcall dial
		// number.
		String number = contact.getNicknameOrEmpty().isEmpty() ? contact.accountId : contact.getNicknameOrEmpty();
		// The email field is kept because the mail tap reads contact.email, not the row text.
		email = contact.email;
		// Titles, actionItems and contactIcons are index-aligned over eight slots. Slots 0 to 5
		// are dialable numbers, 6 is email and 7 is the chat or number row.
		String[] actionItemTitles = {
				getString(R.string.call_extnumber),
				getString(R.string.call_MVPN),
				getString(R.string.call_phone),
				getString(R.string.call_other1),
				getString(R.string.call_other2),
				getString(R.string.call_other3),
				getString(R.string.send_mail),
				getString(R.string.send_message)
				};
		String[] actionItems = {extNumber, mvpn, phone, other1, other2, other3, email, number};
		actionList = new ArrayList<HashMap<String, Object>>();
		// 第一项，qcall联系人
		AccountInfo info = CallHelper.getVoipSettings(getActivity());
		// The VoIP row, when present, is always the first row.
		if(info != null && info.useVoip) {
			// The VoIP row appears only for an account that can use VoIP and has a non-empty
			// accountId. Users who have not registered the app get a distinct text colour.
			if(qcallContact != null && qcallContact.canUseVoip) {
				if(qcallContact.accountId != null && qcallContact.accountId.length() > 0) {
					HashMap<String, Object> qcallItem = new HashMap<String, Object>();
					qcallItem.put("image", R.drawable.img_icon_qcall);
					qcallItem.put("actionHead", getString(R.string.app_name_freecall));
					// Without a nickname, a non-empty aliasAccount is shown in place of the
					// accountId.
					if(contact.getNicknameOrEmpty().isEmpty())
					{
						if(qcallContact.aliasAccount != null && qcallContact.aliasAccount.length() > 0)
						{
							qcallItem.put("actionItem", qcallContact.aliasAccount);
						}
						else
						{
							qcallItem.put("actionItem", number);
						}
					}
					else
					{
						qcallItem.put("actionItem", number);
					}
					if(!qcallContact.registeredApp)
						qcallItem.put("textColor",new Integer(-5460820));
					actionList.add(qcallItem);
				}
			}
		}
		// getDialPrefix queries phone rules from the table opened with 8.
		ContactTable qCallTable = new ContactTable(getActivity(), 8);

		for (int index = 0; index < contactIcons.length; index ++){
			// 分机判断有多个分机号
			if(index == 0) {
				// Slot 0 becomes one row per non-empty extension, and continue skips the single
				// extNumber row. With prefix "9", extension "1234" gets phoneNumber "91234" and
				// shows "1234". With no extensions, slot 0 falls through to extNumber.
				UserProfile2.ExtensionNo[] extensionNos = contact.getExtensionNos();
				if(extensionNos != null && extensionNos.length > 0) {
					// The phone type passed to the rule lookup is the slot index plus one, "1" to
					// "6"; here it is "1" for extensions.
					String dialPrefix = getDialPrefix(qCallTable, String.valueOf(index + 1));
					for(UserProfile2.ExtensionNo ext : extensionNos) {
						if(ext.number != null && ext.number.length() > 0) {
							HashMap<String, Object> mItem = new HashMap<String, Object>();
							mItem.put("phoneNumber", dialPrefix +ext.number);
							mItem.put("image", contactIcons[index]);
							mItem.put("actionHead", ext.name);
							mItem.put("actionItem", ext.number);
							actionList.add(mItem);
						}
					}
					continue;
				}
			}
			// Null or empty items get no row. Only slots 0 to 5 get a prefixed "phoneNumber", so
			// email and chat rows carry just the text.
			if (actionItems[index] != null && !empty.equals(actionItems[index]))
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				if (index <= 5)
				{
					String dialOut = getDialPrefix(qCallTable, String.valueOf(index + 1));
					item.put("phoneNumber", dialOut + actionItems[index]);
				}
				item.put("image", contactIcons[index]);
				item.put("actionHead", actionItemTitles[index]);
				item.put("actionItem", actionItems[index]);
				actionList.add(item);
			}
		}

		// 附加区域
		contactAttributes = contact.getAttachments();
		// Attachments with empty content are listed only in edit mode, so they can be filled in.
		// The icon chosen here later decides what a tap does, since onClick dispatches on the
		// image resource id.
		if(contactAttributes != null) {
			for(UserProfile2.Attachment att : contactAttributes) {
				HashMap<String, Object> mItem = new HashMap<String, Object>();
				String attContent = att.content;
				if((attContent == null || attContent.length() <= 0) && !editContactInfoMode)
				{
					continue;
				}
				if(attContent == null) {
					mItem.put("actionItem", "");
				} else {
					mItem.put("actionItem", attContent.trim());
				}
				if("Skype".equalsIgnoreCase(att.type)) {
					mItem.put("image", R.drawable.img_skype);
				} else {
					if(att.isDescription()) {
						mItem.put("image", R.drawable.img_others);
					} else {
						if("SiteExtension".equalsIgnoreCase(att.type)) {
							mItem.put("image", R.drawable.img_businesstrip);
							mItem.put("isSiteExtension", Boolean.TRUE);
						} else if("Phone".equalsIgnoreCase(att.type)) {

							// A Phone attachment whose name can change gets the other-info icon.
							// onClick dials both icons through showMobileCallOptions.
							if("Y".equalsIgnoreCase(att.changeName)) {
								mItem.put("image", R.drawable.img_otherinfo);
							} else {
								mItem.put("image", R.drawable.img_phone);
							}
						} else {
							mItem.put("image", R.drawable.img_icon_phone);
						}
					}
				}
				mItem.put("actionHead", att.name);
				// 附加关键字保存
				mItem.put(ActionAdapter.ITEM_KEY_ATTR_NAME_IF_CAN_CHANGE, att.changeName);
				// These keys are copied into each attachment row so that onClick and
				// onActivityResult can find and edit it again by code.
				mItem.put(ActionAdapter.ITEM_KEY_ATTR_CODE, att.code);
				mItem.put(ActionAdapter.ITEM_KEY_ATTR_IM_HERE, att.imHere);
				mItem.put(ActionAdapter.ITEM_KEY_ATTR_IM_HERE_IF_CAN_CHANGE, att.changeHere);
				mItem.put(ActionAdapter.ITEM_KEY_ATTR_SITE, att.site);
				mItem.put(ActionAdapter.ITEM_KEY_ATTR_SITE_IF_CAN_CHANGE, att.changeSite);
				// The chevron key is set only in edit mode; ActionAdapter hides the arrow for rows
				// without it.
				if(editContactInfoMode)
					mItem.put("imageNext", R.drawable.btn_next);
				actionList.add(mItem);
			}
		}

		// Captured so the VoIP row dials the number computed for this refresh.
		final String defPhoneNumber = number;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view's tag is used as the row's index into actionList.
				int tag = (Integer) v.getTag();
				HashMap<String, Object> item = actionList.get(tag);
				final String actionHead = (String) item.get("actionHead");
				String actionItemCopy = (String) item.get("actionItem");
				int image = (Integer) item.get("image");
				// In edit mode only attachment rows, which carry a code, open the editor; taps on
				// other rows do nothing.
				if(editContactInfoMode) {
					final String attCode = (String) item.get(ActionAdapter.ITEM_KEY_ATTR_CODE);
					if(attCode != null) {
						final String attImHere = (String) item.get(ActionAdapter.ITEM_KEY_ATTR_IM_HERE);
						final String attSite = (String) item.get(ActionAdapter.ITEM_KEY_ATTR_SITE);
						// "Y", ignoring case, marks the title, location flag or site as editable
						// in the editor.
						final boolean attTitleCanChange = ((String) item.get(ActionAdapter.ITEM_KEY_ATTR_NAME_IF_CAN_CHANGE)).equalsIgnoreCase("Y");
						final boolean attImHereCanChange = ((String) item.get(ActionAdapter.ITEM_KEY_ATTR_IM_HERE_IF_CAN_CHANGE)).equalsIgnoreCase("Y");
						final boolean attSiteCanChange = ((String) item.get(ActionAdapter.ITEM_KEY_ATTR_SITE_IF_CAN_CHANGE)).equalsIgnoreCase("Y");
						int inputType = EditorInfo.TYPE_CLASS_TEXT;
						// The text keyboard is used for the three text-like icons; every other row
						// uses the phone keyboard.
						if(R.drawable.img_skype != image && R.drawable.img_icon_chat != image && R.drawable.img_others != image) {
							inputType = EditorInfo.TYPE_CLASS_PHONE;
						}

						Intent intent = new Intent(getActivity(), AddressBookEditContactInfoActivity.class);
						intent.putExtra("AttCode", attCode);
						intent.putExtra("ContactTitle", actionHead);
						intent.putExtra("ContactTitleCanChange", attTitleCanChange);
						intent.putExtra("ContactValue", actionItemCopy);
						intent.putExtra("ContactValueInputType", inputType);
						intent.putExtra("ContactImHere", attImHere);
						intent.putExtra("ContactImHereCanChange", attImHereCanChange);
						intent.putExtra("ContactSite", attSite);
						intent.putExtra("ContactSiteCanChange", attSiteCanChange);
						if(attSiteCanChange) {
							intent.putExtra("SiteInfoList", contact.siteInfoJson);

						}
						// The edited value returns through onActivityResult under
						// REQUEST_MODIFY_CONTENT.
						startActivityForResult(intent, REQUEST_MODIFY_CONTENT);
					}
				} else {
					// Outside edit mode, the row's icon chooses the action.
					if (R.drawable.img_skype == image) //调用skype
					{
						new SkypeDialer(getActivity()).dialSkype(actionItemCopy);
						AnalyticsLogger.logEvent(getActivity(), currentUserCampId, "DialType", "Skype", actionItemCopy);
					} else if(R.drawable.img_icon_mail == image) {
						try{
							String to = contact.email;
							// Mail opens a chooser only when the contact has a non-empty email
							// address.
							if(to != null && !to.isEmpty()){
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
								intent.setType("message/rfc822");
								startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
								CallHelper.reportEmailDial(getActivity(), currentUserCampId, to);
							}
						}catch (ActivityNotFoundException e){
							Log.e("AddressBookDetailFragment", "sendEmail failed");
						}
					} else if(R.drawable.img_icon_chat == image) {
						String pendingAttCode = (String) item.get(ActionAdapter.ITEM_KEY_ATTR_CODE);
						// Chat starts only from rows without an attachment code.
						if(pendingAttCode == null) {
							ChatHelper chatHelper = new ChatHelper(getActivity());
							chatHelper.startChat(contact.accountId, contact.chineseName);
							CallHelper.reportChatDial(getActivity(), currentUserCampId, contact.accountId);
						}
					} else if (R.drawable.img_icon_qcall == image){
						String phoneNo = defPhoneNumber;
						// Registered users with an effective account are dialled. Other registered
						// users get the not-effective dialog, the rest the invite dialog. Nothing happens
						// while qcallContact is null.
						if(qcallContact != null) {
							// Dialling with "1" also passes through the permission check in dial.
							if (qcallContact.registeredApp) {
								if (qcallContact.effectiveAccount) {
									dial(true, phoneNo, "1", true);
								} else {
									CallHelper.showNotEffectiveDialog(getActivity(), phoneNo, currentUserCampId,
											new ContactImportCallback(AddressBookDetailFragment.this), false);
								}
							} else {
								CallHelper.showNotInUseDialog(getActivity(), phoneNo, currentUserCampId, null);
							}
						}
					}
					else
					{
						// isDialed starts true, so icons not handled below never trigger the
						// call_alert toast.
						boolean isDialed = true;
						if (item.containsKey("phoneNumber"))
						{ //优先读取phoneNumber
							// The prefixed "phoneNumber" is dialled in place of the shown text
							// when the row has one.
							actionItemCopy = (String) item.get("phoneNumber");
						}
						try {
							if (actionItemCopy != null && actionItemCopy.length() > 0)
							{
								if (R.drawable.img_phone == image)
								{ // Phone
									isDialed = showLandlineCallOptions(AddressBookDetailFragment.this, actionHead, actionItemCopy);
								}
								else if (R.drawable.img_icon_ext == image)
								{ // extnumber
									// Extensions pass both numbers: the prefixed one for the GSM
									// fallback and the shown one for the VoIP side code.
									String clickItem = (String) item.get("actionItem");
									isDialed = showExtensionCallOptions(AddressBookDetailFragment.this, actionHead, actionItemCopy, clickItem);
								}
								else if (R.drawable.img_icon_mvpn == image)
								{ // MVPN
									isDialed = showMvpnCallOptions(AddressBookDetailFragment.this, actionHead, actionItemCopy);
								}
								else if (R.drawable.img_businesstrip == image)
								{ // 当差
									Boolean isSiteExtension = false;
									if(item.containsKey("isSiteExtension")) {
										isSiteExtension = (Boolean) item.get("isSiteExtension");
									}
									// Site extensions are dialled as the contact's site prefix
									// plus the number. dialQcallDirect then prepends
									// qcallContact.companyPbxCode. For example, site prefix "8",
									// PBX code "9" and number "1234" give "981234".
									if(isSiteExtension){
										// Site Prefix + 分机号
										String siteCode = (String) item.get(ActionAdapter.ITEM_KEY_ATTR_SITE);
										String sitePrefixCode = getSitePrefix(siteCode);
										actionItemCopy = sitePrefixCode + actionItemCopy;
										isDialed = dialQcallDirect(AddressBookDetailFragment.this, actionHead, actionItemCopy);
									} else {
										isDialed = showMobileCallOptions(AddressBookDetailFragment.this, actionHead, actionItemCopy);
									}
								}
								else if (R.drawable.img_icon_phone == image || R.drawable.img_otherinfo == image)
								{ // mobile
									isDialed = showMobileCallOptions(AddressBookDetailFragment.this, actionHead, actionItemCopy);
								}
							}
						}
						catch (ActivityNotFoundException e)
						{
							Log.e("AddressBookDetailFragment", "Call failed");
						}
						// The toast shows only on a device without a phone when no dialog or dial
						// happened.
						if (!qcallAvailable && !isDialed)
						{
							Toast.makeText(getActivity(), getString(R.string.call_alert), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
		View view = getView();

		// Views are looked up again on every refresh, because the fields are reassigned each time.
		horizontalScrollView = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollView);
		viewPager = (ViewPager)view.findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(2);

		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		View containerView = getActivity().findViewById(android.R.id.content);

		ViewGroup.LayoutParams pagerLayoutParams = viewPager.getLayoutParams();
		// The pager height is set to whatever height the activity's content view has at this
		// moment.
		pagerLayoutParams.height = containerView.getHeight();
		viewPager.setLayoutParams(pagerLayoutParams);

		Resources resources = getResources();
		ContactTabHostFragment.DummyTabFactory tabPlaceholder = new ContactTabHostFragment.DummyTabFactory(getActivity());
		// A TabHost found by id needs setup() before tabs are added.
		tabHost.setup();


		// Tab ids are the pager positions as text; onTabChanged parses them with Integer.parseInt,
		// so they must stay numeric and match the pages.
		tabHost.addTab(tabHost.newTabSpec("0")
				.setIndicator(resources.getString(R.string.addressbook_personal_info_basic))
				.setContent(tabPlaceholder));

		actionAdapter = new ActionAdapter(getActivity(), actionList, listener);
		AdapterListFragment listFragment = new AdapterListFragment();
		listFragment.adapter = actionAdapter;
		// The user's own record gets only the info page; other people also get a call-history tab
		// built for their accountId.
		if (isOwnAccount()) {
			pagerAdapter = new DetailPagerAdapter(getChildFragmentManager(), listFragment, null);
		} else {
			tabHost.addTab(tabHost.newTabSpec("1")
					.setIndicator(resources.getString(R.string.addressbook_personal_info_call_history))
					.setContent(tabPlaceholder));
			Fragment callHistoryFragment = new CallHistoryFragment();
			Bundle arguments = new Bundle();
			arguments.putString("CurrentUser", currentUserCampId);
			arguments.putString("CAMPIdToQuery", contact.accountId);
			callHistoryFragment.setArguments(arguments);
			pagerAdapter = new DetailPagerAdapter(getChildFragmentManager(), listFragment, callHistoryFragment);
		}
		viewPager.setAdapter(pagerAdapter);
		// The page listener receives this fragment so that swipes can move the tabs; tab changes
		// come back through onTabChanged.
		viewPager.setOnPageChangeListener(new AddressPageChangeListener(this));
		tabHost.setOnTabChangedListener(this);
	}

	/**
	 * With true, both ids come from AddressBookTabHostActivity. defaultCompanyCode is always
	 * reloaded.
	 */
	public final void loadUserIds(boolean withCompanyId) {
		if(withCompanyId) {
			currentUserCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
			companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
		}
		defaultCompanyCode = AddressBookTabHostActivity.getCurrentUserName(getActivity());

	}

	/**
	 * The delayed form posts refreshDetailView to the view's message queue. With no view, the
	 * refresh is dropped.
	 */
	public final void scheduleRefresh(boolean delayed) {
		if (!delayed) {
			refreshDetailView();
		}
		else
		{
			View view = getView();
			if(view != null) {
				view.post(new Runnable() {
					@Override public void run() {
						refreshDetailView();
					}
				});
			}
		}
	}

	/**
	 * Holds one or two pages: the info list, then the call history when a second fragment is
	 * given.
	 */
	public static class DetailPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
	{
		public Fragment[] fragments;
		public int pageCount = 0;
		public DetailPagerAdapter(FragmentManager fm, Fragment oneFragment, Fragment twoFragment)
		{
			super(fm);
			if (twoFragment != null)
			{
				pageCount = 2;
				fragments = new Fragment[pageCount];
				fragments[0] = oneFragment;
				fragments[1] = twoFragment;
			}
			else
			{
				pageCount = 1;
				fragments = new Fragment[pageCount];
				fragments[0] = oneFragment;
			}
		}
		@Override public int getCount()
		{
			return pageCount;
		}

		@Override public Fragment getItem(int position)
		{
			return fragments[position];
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// On grant, the saved dial is replayed with checkPermission false so it does not ask
		// again; on denial a toast appears. The pending state is cleared either way.
		if (requestCode == REQUEST_CALL_PERMISSION) {
			if (PermissionUtils.allGranted(grantResults)) {
				dial(pendingPermissionCall, pendingDialNumber, pendingDialType, false);
			} else {
				Toast.makeText(getActivity(), R.string.alert_no_permission_phone, Toast.LENGTH_SHORT).show();
			}
			pendingPermissionCall = false;
			pendingDialNumber = null;
			pendingDialType = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Parses the tab id as a page index and switches without animation.
	 */
	@Override public void onTabChanged(String tabId)
	{
		int position = Integer.parseInt(tabId);
		viewPager.setCurrentItem(position, false);
	}

	/**
	 * Matches actionItems by index. Slots 2 to 5 share the mobile icon, so onClick handles them
	 * the same way.
	 */
	public static final int[] contactIcons = {
			R.drawable.img_icon_ext,
			R.drawable.img_icon_mvpn,
			R.drawable.img_icon_phone,
			R.drawable.img_icon_phone,
			R.drawable.img_icon_phone,
			R.drawable.img_icon_phone,
			R.drawable.img_icon_mail, // E-mail
			R.drawable.img_icon_chat	// im
		};

	/**
	 * Offers a VoIP choice through ContactSaveDialogListener, plus GSM when the device has a
	 * phone. Returns true only when that dialog is shown. Without outbound VoIP it dials GSM with
	 * type "4" on a phone device and returns false.
	 */
	public static boolean showLandlineCallOptions(final AddressBookDetailFragment fragment,
												  final String title, final String phoneNumber)
	{
		boolean isDialed = false;
		AccountInfo info = CallHelper.getVoipSettings(fragment.getActivity());
		// A VoIP choice needs VoIP, outside-line calling and a PBX code on the account. The GSM
		// choice is offered only when the device has a phone.
		if(info != null && info.useVoip && info.callOutLine
				&& info.isOutboundEnabled()) {

			// 多个选项
			final String[] phoneOptions;
			if(fragment.qcallAvailable) {
				phoneOptions = new String[] {
						fragment.getString(R.string.freecalll_call_qcall),
						fragment.getString(R.string.freecalll_call_gsm)
				};
			} else {
				phoneOptions = new String[] {
						fragment.getString(R.string.freecalll_call_qcall)
				};
			}
			new AlertDialog.Builder(fragment.getActivity())
					.setIcon(R.drawable.img_phone)
					.setTitle(title)
					.setItems(phoneOptions,
							new ContactSaveDialogListener(fragment, phoneNumber))
					.setNegativeButton(R.string.cancel, null)
					.show();
			isDialed = true;
		} else { //没有voip号，拨打gsm
			if(fragment.qcallAvailable) {
				fragment.dial(false,phoneNumber,"4", true);
			}
		}
		return isDialed;
	}

	/**
	 * The VoIP dialog needs the account's VoIP and PBX flags and the same company as the user. The
	 * VoIP number is the side code plus the shown extension; the GSM number is the prefixed one.
	 * If no dialog is shown, it dials GSM with type "2" on a phone device.
	 */
	public static boolean showExtensionCallOptions(final AddressBookDetailFragment fragment,
												  final String title, final String phoneNumber,
												  final String _prevClickNumber)
	{
		boolean isDialed = false;
		AccountInfo info = CallHelper.getVoipSettings(fragment.getActivity());
		ContactRecord qCallAccount;
		if(info != null && info.useVoip) {
			qCallAccount = fragment.qcallContact;
			if(qCallAccount != null && qCallAccount.canUseVoip && qCallAccount.canCallFromPbx) {
				// VoIP options are offered only for a colleague in the same company: companyId is
				// compared with contact.companyId. Otherwise the number falls through to a plain
				// GSM dial below.
				if(fragment.companyId != null && fragment.companyId.equals(fragment.contact.companyId))
				{
					// 分机号加上qcall分机前辍
					String dialNumber = fragment.qcallContact != null && fragment.qcallContact.sideCode != null
							? fragment.qcallContact.sideCode + _prevClickNumber : _prevClickNumber;
					// With side code "6" and extension "1234" this is "61234". Without a side code
					// it is just "1234".
					final String message = dialNumber;
					String qcallString = fragment.getString(R.string.freecalll_call_qcall);
					String[] phoneOptions;
					if(fragment.qcallAvailable) {
						phoneOptions = new String[]{
								qcallString,
								fragment.getString(R.string.freecalll_call_gsm)
						};
					} else {
						phoneOptions = new String[] {
								qcallString
						};
					}
					new AlertDialog.Builder(fragment.getActivity())
							.setIcon(R.drawable.img_icon_ext)
							.setTitle(title)
							.setItems(phoneOptions,
									new ContactDeleteDialogListener(fragment, message, phoneNumber))
							.setNegativeButton(R.string.cancel, null)
							.show();
					isDialed = true;
				}
			}
		}
		if(!isDialed) {
			if(fragment.qcallAvailable) {
				fragment.dial(false, phoneNumber, "2", true);
			}
		}
		return isDialed;
	}

	/**
	 * Prepends the account's PBX code and dials through VoIP with type "2" when the VoIP and PBX
	 * flags allow it. It returns true in every case, so the caller never shows call_alert after
	 * it.
	 */
	public static boolean dialQcallDirect(final AddressBookDetailFragment fragment,
										   final String title, final String phoneNumber)
	{
		boolean isDialed = false;
		AccountInfo info = CallHelper.getVoipSettings(fragment.getActivity());
		ContactRecord qCallAccount;
		if(info != null && info.useVoip) {
			qCallAccount = fragment.qcallContact;
			if(qCallAccount != null && qCallAccount.canUseVoip && qCallAccount.canCallFromPbx) {
				//补充拨号
				String dialNumber = fragment.qcallContact.companyPbxCode + phoneNumber;
				// For example, PBX code "9" and number "81234" dial "981234".
				fragment.dial(true, dialNumber, "2", true);
			}
		}
		isDialed = true;
		return isDialed;
	}

	/**
	 * Same checks as the extension helper, but the VoIP number is the MVPN side code plus
	 * contact.mvpn; the GSM fallback uses type "3".
	 */
	public static boolean showMvpnCallOptions(final AddressBookDetailFragment fragment,
											   final String title, final String phoneNumber)
	{
		boolean isDialed = false;
		AccountInfo info = CallHelper.getVoipSettings(fragment.getActivity());
		ContactRecord qCallAccount;
		if(info != null && info.useVoip) {
			qCallAccount = fragment.qcallContact;
			if(qCallAccount != null && qCallAccount.canUseVoip && qCallAccount.canCallFromPbx) {
				if(fragment.companyId != null && fragment.companyId.equals(fragment.contact.companyId))
				{
					// MVPN dialling reads contact.mvpn again rather than using the phoneNumber
					// argument.
					String userCode = fragment.contact.mvpn.trim();
					// MVPN号加上qcall MVPN前辍
					String dialNumber = fragment.qcallContact != null && fragment.qcallContact.sideCodeMvpn != null
							? fragment.qcallContact.sideCodeMvpn + userCode : userCode;
					// With MVPN side code "5" and mvpn "777" this is "5777".
					final String message = dialNumber;
					String qcallString = fragment.getString(R.string.freecalll_call_qcall);
					String[] phoneOptions;
					if(fragment.qcallAvailable) {
						phoneOptions = new String[]{
								qcallString,
								fragment.getString(R.string.freecalll_call_gsm)
						};
					} else {
						phoneOptions = new String[] {
								qcallString
						};
					}
					new AlertDialog.Builder(fragment.getActivity())
							.setIcon(R.drawable.img_icon_mvpn)
							.setTitle(title)
							.setItems(phoneOptions,
									new PhoneCallDialogListener(fragment, message, phoneNumber))
							.setNegativeButton(R.string.cancel, null)
							.show();
					isDialed = true;
				}
			}
		}
		if(!isDialed) {
			if(fragment.qcallAvailable) {
				fragment.dial(false, phoneNumber, "3", true);
			}
		}
		return isDialed;
	}

	/**
	 * Same checks as the landline helper, with AddressSendConfirmListener for the choice; the GSM
	 * fallback uses type "5".
	 */
	public static boolean showMobileCallOptions(final AddressBookDetailFragment fragment,
												 final String title, final String phoneNumber)
	{
		boolean isDialed = false;
		AccountInfo info = CallHelper.getVoipSettings(fragment.getActivity());
		if(info != null && info.useVoip && info.callOutLine
				&& info.isOutboundEnabled()) {

			// 多个选项
			final String[] phoneOptions;
			if(fragment.qcallAvailable) {
				phoneOptions = new String[] {
						fragment.getString(R.string.freecalll_call_qcall),
						fragment.getString(R.string.freecalll_call_gsm)
				};
			} else {
				phoneOptions = new String[] {
						fragment.getString(R.string.freecalll_call_qcall)
				};
			}
			new AlertDialog.Builder(fragment.getActivity())
					.setIcon(R.drawable.img_icon_phone)
					.setTitle(title)
					.setItems(phoneOptions,
							new AddressSendConfirmListener(fragment,
							phoneNumber))
					.setNegativeButton(R.string.cancel, null)
					.show();
			isDialed = true;
		} else { //没有voip号，拨打gsm
			if(fragment.qcallAvailable) {
				fragment.dial(false,phoneNumber,"5", true);
			}
		}
		return isDialed;
	}
	// 获取拨号前辍
	public String getDialPrefix(final ContactTable contracTable, final String phoneType) {
		// A usable location supplies the source code, and an empty in-company flag becomes "0".
		// Without one, defaultCompanyCode and "0" are used. For location "A" with empty flag,
		// target "B" and type "3", the query is (A, 0, B, 3). Returns the rule's t_prefix, or ""
		// when a key is null or no rule matches.
		String dialOut = "";
		String CompCode = locationCode; //get the location
		String inComp = locationInCompany; //in or out company
		if(!TextUtils.isEmpty(CompCode) && !"Unknow Location".equals(CompCode)){
			if(TextUtils.isEmpty(inComp)){
				inComp = "0";
			}
		}else{
			CompCode = defaultCompanyCode;
			inComp = "0";
		}
		PhoneRule phoneRule = null;
		String targetCode = companyCode;
		if (CompCode != null && inComp != null
				&& targetCode != null && phoneType != null) {
			Cursor cursor = contracTable.query(null,
					"s_companyCode=? and s_inCompany=? and t_companyCode=? and t_phoneType=?",
					new String[]{CompCode, inComp, targetCode, phoneType}, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// The PhoneRule is built only when the query returned rows, but only its
					// tPrefix is used.
					phoneRule = new PhoneRule(CursorHelper.getStringColumn(cursor, "companyid"),
							cursor.getString(cursor.getColumnIndexOrThrow("s_companyCode")),
							cursor.getString(cursor.getColumnIndexOrThrow("s_inCompany")),
							cursor.getString(cursor.getColumnIndexOrThrow("s_sipCode")),
							cursor.getString(cursor.getColumnIndexOrThrow("s_sipLocation")),
							cursor.getString(cursor.getColumnIndexOrThrow("t_phoneType")),
							cursor.getString(cursor.getColumnIndexOrThrow("t_companyCode")),
							cursor.getString(cursor.getColumnIndexOrThrow("t_prefix")),
							cursor.getString(cursor.getColumnIndexOrThrow("t_sipCode")),
							cursor.getString(cursor.getColumnIndexOrThrow("t_sipLocation"))
					);
				}
				cursor.close();
			}
		}
		if(phoneRule != null){
			dialOut = phoneRule.tPrefix;
		}
		return dialOut;
	}

	// 获取site code 前辍
	public String getSitePrefix(String siteCode) {
		// Matches the site code ignoring case; the first match wins. Returns "" when the contact
		// has no site infos or none match.
		String sitePrefix = "";
		if(contact.getSiteInfos() != null && contact.getSiteInfos().length != 0){
			for(UserProfile2.SiteInfo kv: contact.getSiteInfos()){
				if(kv.code.equalsIgnoreCase(siteCode)){
					sitePrefix = kv.prefix;
					break;
				}
			}
		}
		return sitePrefix;
	}

	/**
	 * An inner class that reads the fragment's actionList in onBindViewHolder, so it must be built
	 * with that same list, as refreshDetailView does.
	 */
	public class ActionAdapter extends AdapterListFragment.ActionItemAdapter {
		// 附加关键字
		public static final String ITEM_KEY_ATTR_NAME_IF_CAN_CHANGE = "AttChangeName";
		/**
		 * These values double as the JSON keys written in onActivityResult.
		 */
		public static final String ITEM_KEY_ATTR_CODE = "AttCode";
		public static final String ITEM_KEY_ATTR_IM_HERE = "AttImHere";
		public static final String ITEM_KEY_ATTR_IM_HERE_IF_CAN_CHANGE = "AttChangeHere";
		public static final String ITEM_KEY_ATTR_SITE = "AttSite";
		public static final String ITEM_KEY_ATTR_SITE_IF_CAN_CHANGE = "AttChangeSite";
		// 创建数据适配器
		public ActionAdapter(Context context, List<? extends Map<String, ?>> data, View.OnClickListener listener) {
			super(context, data, listener);
		}

		@Override
		public void onBindViewHolder(AdapterListFragment.ActionItemAdapter.ActionItemViewHolder holder, int position) {
			// The base class binds the common fields first; the extras below override per row.
			super.onBindViewHolder(holder, position);
			ImageView imageNext = (ImageView)holder.itemView.findViewById(R.id.action_next);
			Map<String, Object> data = actionList.get(position);
			Object imageNextObj = data.get("imageNext");
			if(imageNextObj != null) {
				imageNext.setImageResource((Integer)imageNextObj);
				imageNext.setVisibility(View.VISIBLE);
			} else {
				imageNext.setVisibility(View.GONE);
			}
			// 自定义区域显示定位消息
			TextView headText = holder.headText;
			// A location flag of "Y" puts the location icon after the title; otherwise any icon is
			// cleared, so recycled rows do not keep it.
			Object attImHereTag = data.get(ITEM_KEY_ATTR_IM_HERE);

			if(attImHereTag != null && ((String)attImHereTag).equalsIgnoreCase("Y")) {
				headText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_location_big, 0);
			} else {
				headText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			// 分机号处理器Site Extension
			Object isSiteExtObj = data.get("isSiteExtension");
			// Site-extension rows show the site prefix plus the number, matching the number the
			// tap dials before the PBX code is added.
			if(isSiteExtObj != null && (Boolean)isSiteExtObj ) {
				TextView itemText = holder.itemText;
				String siteCode = (String) data.get(ActionAdapter.ITEM_KEY_ATTR_SITE);
				String sitePrefixCode = getSitePrefix(siteCode);
				itemText.setText(sitePrefixCode + data.get("actionItem"));
			}
		}
	}

}

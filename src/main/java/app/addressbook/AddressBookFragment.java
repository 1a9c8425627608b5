/*
 * Shows the current user's call history from the local contact table as a multi-select list. Rows
 * are loaded through a cursor loader, and each row's name, number, dial-type label, direction icon
 * and avatar are bound from it. Binding also fills gaps: rows without a known receiver are looked
 * up remotely, and the results come back through listener classes that hold this fragment. Tapping
 * a row reads the tag that bindView stored and either opens the contact detail screen or first
 * queries the server for the person. The selection action mode handles deletion, and its
 * actionMode is finished whenever the fragment is hidden or destroyed.
 */
package app.addressbook;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syriza.cmp.addressbook.AddressBookDetailActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.SwipeTouchListener;

import app.addressbook.ui.ContentValuesFactory;
import app.ui.AppUtil;
import app.ui.CursorLoader;
import app.ui.PermissionUtils;
import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.PartnerDirectoryRequest;
import app.contact.api.PartnerEmployeeByCampRequest;
import app.contacts.ContactTable;
import app.model.CallRecord;
import app.model.UserImageCache;
import app.model.UserProfile2;
import app.cymerix.FriendAuthorityLauncher;
import app.call.MissedCallCountRequest;
import database.CallDatabaseHelper;
import freecall.api.PersonBySideCodeRequest;
import freecall.api.QueryPersonRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AddressBookFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final int NO_FLAGS = 0;

	/**
	 * True when the device reports a phone type other than none; placeCall only offers the system
	 * dialer when this is set.
	 */
	public boolean isPhoneDevice;
	public SelectionModeCallback selectionListener;
	public CallHistoryAdapter adapter;
	public String userCampId;
	public String companyId;
	/**
	 * Read from the isMissedCall argument; when true the loader keeps only rows with directiontype
	 * 2 and receivetype 2.
	 */
	public boolean missedCallsOnly = false;
	/**
	 * Record held while a permission result with request code 180 is pending;
	 * onRequestPermissionsResult consumes it and clears it.
	 */
	public CallRecord lastCallRecord;
	/**
	 * Dial numbers that already had a PersonBySideCodeRequest sent from bindView, so rebinding the
	 * same row does not repeat the request.
	 */
	public ArrayList<String> pendingNumbers2;
	/**
	 * Receiver ids already passed to resolveContact; a repeated id returns early, so each id
	 * starts at most one lookup while it stays listed.
	 */
	public ArrayList<String> pendingContacts;
	public ListView listView;
	public ProgressBar progressBar;
	public TextView emptyView;
	public boolean isReloading = false;
	/**
	 * Time in milliseconds of the last accepted list click, used by onListItemClick to drop taps
	 * that come within 500 ms.
	 */
	public long lastClickTime = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is kept across view recreation, so the same instance is attached to the new
		// list.
		if (adapter == null) {
			adapter = new CallHistoryAdapter(getActivity(), null, NO_FLAGS);
		}
		setListAdapter(adapter);

		// Uses loader id 0 with this fragment as callbacks; an existing loader is reused rather
		// than restarted.
		getLoaderManager().initLoader(0, null, this);

		if (getView() != null) {
			LinearLayout contentLayout = (LinearLayout)getView().findViewById(R.id.addressbookLayout);
			if (listView == null) {
				listView = (ListView)getView().findViewById(android.R.id.list);
			}
			if (progressBar == null) {
				progressBar = (ProgressBar)getView().findViewById(R.id.addressbook_reload);
			}
			
			// The content layout's listener marks swipes as consumed and drives toolbar
			// visibility. The list gets its own swipe listener and a scroll listener, and all
			// three receive this fragment.
			SwipeTouchListener swipeListener = new SwipeTouchListener();
			swipeListener.consumed = true;
			swipeListener.listener = new ToolbarVisibilityListener(this);
			contentLayout.setOnTouchListener(swipeListener);
			SwipeTouchListener swipeListener2 = new SwipeTouchListener();
			swipeListener2.listener = new ScrollVisibilityListener(this);
			listView.setOnTouchListener(swipeListener2);
			listView.setOnScrollListener(new ListScrollListener(this));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TelephonyManager telMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		isPhoneDevice = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		setHasOptionsMenu(true);
		// getArguments must be non-null here; these values shape the loader's query and are passed
		// as ids to every request.
		userCampId = getArguments().getString("CurrentUser");
		companyId = getArguments().getString("CompanyId");
		missedCallsOnly = getArguments().getBoolean("isMissedCall");

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the whole menu passed in, so no options items show while this fragment
		// contributes to the menu.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_addressbook, container, false);
		ListView lv = (ListView)rootView.findViewById(android.R.id.list);
		
		// Modal multiple choice starts the SelectionModeCallback action mode on long press. The
		// callback must exist before binding, because bindView reads its isInSelection flag.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		selectionListener = new SelectionModeCallback();
		lv.setMultiChoiceModeListener(selectionListener);
		
		emptyView = (TextView)rootView.findViewById(android.R.id.empty);
		// Stays blank until onLoadFinished sets the empty-data text, so no empty message shows
		// before the first load.
		emptyView.setText("");
		
		listView = lv;
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (selectionListener != null) {
			ActionMode actionMode = selectionListener.actionMode;
			if (actionMode != null) {
				actionMode.finish();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Leaving the page ends any selection in progress, and onDestroyActionMode then resets
		// isInSelection.
		if (!isVisibleToUser) {
			if (selectionListener != null) {
				ActionMode actionMode = selectionListener.actionMode;
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int cursorLoaderId, Bundle args) {
		CursorLoader.CursorFactory cursorFactory = new CursorLoader.CursorFactory() {
			
			@Override
			public Cursor create(Context context, Bundle args) {
				// With no userCampId no query runs and the cursor stays null, so the list shows
				// empty.
				CallDatabaseHelper helper = new ContactTable(context, 0);
				Cursor cursor = null;
				
				if (missedCallsOnly) {
					String condition = null;
					if (userCampId != null) {
						// Keeps only rows whose directiontype and receivetype are both 2, the
						// values bindView draws with the incoming icon and a red name.
						condition = "userCampId=? and directiontype = '2' and receivetype = '2'";

						cursor = helper.query(null, condition,
								new String[] { userCampId },
								"dialledDate desc");
					}
				}
				else {
					String condition = null;
					if (userCampId != null) {
						condition = "userCampId=?";
						
						// Sorting on the dialledDate text is chronological because saveCallRecord
						// writes it as yyyy-MM-dd HH:mm:ss, where text order matches time order.
						cursor = helper.query(null, condition, new String[] { userCampId }, "dialledDate desc");
					}
				}
				
				return cursor;
			}
		};
		return new CursorLoader(getActivity(), cursorFactory , null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// The empty-data text is set only now, after the first result arrives.
		emptyView.setText(R.string.title_emptydata);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		long currentTime = System.currentTimeMillis();
		// Example: a click at 1000 ms is accepted and one at 1300 ms is dropped (300 < 500).
		// lastClickTime stays 1000, so a click at 1600 ms passes (600 ms).
		if (lastClickTime > 0 && currentTime - lastClickTime < 500) {
			return;
		}
		
		lastClickTime = currentTime;

		// The tag holds {dialLoginId, receiverCompanyId, _id} from bindView; rows with no login id
		// carry a null tag, so taps on them do nothing.
		String[] values = (String[])v.getTag();
		if (values != null) {
			String loginId = "";
			String compId = null;
			String tableId = null;
			
			if (values.length > 2) {
				loginId = values[0];
				compId = values[1];
				tableId = values[2];
			}
			
			// A ';;' login id was built in bindView from the split dial number; its two halves go
			// to PersonBySideCodeRequest, with the row's tableId in the extras.
			if (loginId.contains(";;")) {
				String[] parts = loginId.split(";;");
				if (parts.length > 1) {
					//Request person
					String sidecode = parts[0];
					String extNumber = parts[1];
					Bundle extra = new Bundle();
					extra.putString("tableId", tableId);
					PersonBySideCodeRequest request = new PersonBySideCodeRequest(getContext(), companyId, extNumber, sidecode, extra, true);
					request.task.showProgress = true;
					request.listener = new CallInfoResponseListener(this);
					request.sendRequest();
				}
			}
			else if (loginId.contains("@")) {
				// An '@' login id that has no company id is first resolved by QueryPersonRequest,
				// and the row id goes to CallInfoCallback through the extras.
				if (compId != null && compId.length() > 0) {
					//if compid is not empty, load the contacts directly.
					openContact(v.getContext(), loginId, compId);	
				}
				else {
					Bundle extra = new Bundle();
					extra.putString("tableId", tableId);
					
					QueryPersonRequest request = new QueryPersonRequest(getContext(), loginId, companyId, userCampId, true);
					request.extras = extra;
					request.task.showProgress = true;
					request.listener = new CallInfoCallback(this);
					request.queryPerson();
				}
			}
			else {
					// Any other login id, usually a stored receiver id, opens directly.
					openContact(v.getContext(), loginId, compId);
			}
		}
	}

	/**
	 * Opens AddressBookDetailActivity for loginId. A compId that matches companyId, ignoring case,
	 * opens at once as a company employee. Any other compId, including null, or a null companyId,
	 * first asks the server for the partner employee.
	 */
	public final void openContact(Context context, String loginId, String compId) {
		if (companyId != null && companyId.equalsIgnoreCase(compId)) {
			String userKey = userCampId;
			String companyKey = companyId;
			
			Bundle extras = new Bundle();
			extras.putString("UserCampId", userKey);
			extras.putString("CompanyId", companyKey);
			if (loginId != null) {
				extras.putString("CampId", loginId);	
			}
			extras.putString("Action", "loadEmployee");
			extras.putBoolean("ReadOnly", false);
			extras.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
			extras.putString("AddressBookType", "E");
		
			Intent intent = new Intent(context, AddressBookDetailActivity.class);
			intent.putExtras(extras);
			context.startActivity(intent);
		}
		else {
			// The JSON parameters are read back from the request's own fields, so they are built
			// after the constructor has stored them.
			PartnerEmployeeByCampRequest request = new PartnerEmployeeByCampRequest(context, companyId, userCampId, loginId, AppUtil.getDefaultLocale(), true);
			request.listener = new PartnerEmployeeByCampRequest.PartnerEmployeeByCampListener() {
				
				@Override
				public void onPartnersLoaded(Context context,
						ArrayList<UserProfile2> partners) {
					// Only the first returned profile is opened; an empty or null result falls
					// back to FriendAuthorityLauncher with -1 as its last argument.
					if (partners != null && partners.size() > 0) {
						String userKey = userCampId;
						String companyKey = companyId;
						
						UserProfile2 profile = partners.get(0);
						
						Bundle extras = new Bundle();
						extras.putString("UserCampId", userKey);
						extras.putString("CompanyId", companyKey);
						extras.putSerializable(UserProfile2.class.getName(), profile);
						extras.putBoolean("ReadOnly", false);
						extras.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.PARTNER);
						extras.putString("AddressBookType", "E");
					
						Intent intent = new Intent(context, AddressBookDetailActivity.class);
						intent.putExtras(extras);
						context.startActivity(intent);
					}
					else {
						FriendAuthorityLauncher launcher = new FriendAuthorityLauncher(context);
						launcher.checkAuthority(userCampId, loginId, -1);
					}
				}
			};
			ArrayList params = new ArrayList<>();
			params.add(new Pair("CompanyId", request.companyId));
			params.add(new Pair("UserCampId", request.userCampId));
			params.add(new Pair("PartnerCampId", request.searchName));
			params.add(new Pair("Language", request.language));
			request.sendJsonRequest(params, request.context.getResources().getString(R.string.loading_data), null);
		}
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 180 resumes a call stashed in lastCallRecord: if all permissions are granted
			// the call is placed, otherwise a toast shows. Either way the record is cleared so a
			// later result cannot replay it.
			case 180:
				boolean granted = PermissionUtils.allGranted(grantResults);
				if (lastCallRecord != null) {
					if (granted) {
						placeCall(lastCallRecord);
					}
					else {
						Toast.makeText(getActivity(), R.string.alert_no_permission_phone, Toast.LENGTH_SHORT).show();
					}
					
					lastCallRecord = null;
				}
				break;
	
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	public final void placeCall(final CallRecord record) {
		// The number is captured once; the dialog, the report and the saved record all use this
		// same value.
		final String dialNumber = record.dialNumber;
				
		try {
			// Only costType "1" uses the system dialer, after a confirmation dialog and only on
			// devices with a phone radio. "2" goes through CallHelper, and other types do nothing.
			if ("1".equals(record.costType)) {
				if (isPhoneDevice) {
					new AlertDialog.Builder(getActivity()).setMessage(dialNumber).setPositiveButton(
							R.string.title_call,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The dial is reported with source History before the call
										// starts. The record is saved only if startActivity does
										// not throw; an ActivityNotFoundException skips the save
										// and shows the call alert.
										CallHelper.reportDialType(getActivity(), userCampId, 
												record.dialType, dialNumber, "History", dialNumber, "1");
										
										Intent intent = new Intent(
												Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:"
												+ dialNumber));
										startActivity(intent);
										
										saveCallRecord(AddressBookFragment.this, dialNumber, record);
										
									} catch (ActivityNotFoundException e) {
										Toast.makeText(getActivity(),
												getString(R.string.call_alert),
												Toast.LENGTH_SHORT).show();
									}
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
				else {
					Toast.makeText(getActivity(),
							getString(R.string.call_alert),
							Toast.LENGTH_SHORT).show();	
				}
			}
			else if ("2".equals(record.costType)){
				CallHelper.dialFromHistory(getActivity(),  userCampId, dialNumber, record.receiverId, record.receiverCompanyId, record.chineseName, record.englishName, record.dialType);
			}
		} catch (ActivityNotFoundException e) {

		}
	}
	/**
	 * Changes the caller's record in place: it overwrites the date and number, sets directionType
	 * 1 (drawn with the outgoing icon) and receiveType 0, then hands the record to
	 * insertCallRecord.
	 */
	public static void saveCallRecord(AddressBookFragment fragment, String dialNumber, CallRecord record) {
		// Locale.US keeps the digits ASCII, so the stored text still sorts by time in the loader's
		// dialledDate order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String createDate = sdf.format(new Date());
		record.dialledDate = createDate;
		record.dialNumber = dialNumber;
		record.directionType = "1";
		record.receiveType = "0";
		
		ContactTable table = new ContactTable(fragment.getActivity(), 0);
		table.insertCallRecord(record);
	}
	
	public static void refreshCallHistory(AddressBookFragment fragment) {
		// The badge is cleared only while the main activity is running; the count request is sent
		// either way, and its result goes to MissedCallCountCallback.
		if (MainActivity.isRunning()) {
			//Remove missed call badge when requested.
			MainActivity.instance.sipService.resetMissedCalls();
			MainActivity.instance.setCallBadge(0);
		}
		
		MissedCallCountRequest missedRequest = new MissedCallCountRequest(fragment.getActivity(), fragment.userCampId, "", true, 20, 0L, "FreeCall", null, null, false);
		missedRequest.callback = new MissedCallCountCallback(fragment);
		missedRequest.sendRequest();
	}
	
	/**
	 * Starts a remote lookup for a receiver whose name is missing from the row, at most once per
	 * receiverId while it remains in pendingContacts.
	 */
	public static void resolveContact(AddressBookFragment fragment, Context context, String receiverId, String receiverCompanyId, String callNumber) {
		if (fragment.pendingContacts == null) {
			fragment.pendingContacts = new ArrayList<String>();
		}
		else {
			if (fragment.pendingContacts.contains(receiverId)) {
				return;
			}
		}
		fragment.pendingContacts.add(receiverId);
		
		// When both company ids are non-null and differ ignoring case, the partner directory is
		// used with ContactFetchListener. A null on either side, or a matching company, uses the
		// employee list with ContactSaveCallback. Both listeners get the receiver id and call
		// number.
		if (fragment.companyId != null && receiverCompanyId != null && !fragment.companyId.equalsIgnoreCase(receiverCompanyId)) {
			PartnerDirectoryRequest request = new PartnerDirectoryRequest(context, fragment.companyId, fragment.userCampId, receiverId, "1", "1", AppUtil.getDefaultLocale(), false);
			ContactFetchListener listener = new ContactFetchListener(fragment, receiverId, callNumber);
			request.listener = listener;
			request.buildParams();
		}
		else {
			CompanyEmployeeListRequest request = new CompanyEmployeeListRequest(context, fragment.companyId, fragment.userCampId, null, receiverId,null,null,false);
			request.listener = new ContactSaveCallback(fragment, receiverId, callNumber);
			request.sendRequest();	
		}
	}
	
	/**
	 * Writes receiverId and receiverCompanyId into the row whose _id equals id; no other column is
	 * changed.
	 */
	public static void deleteCallRecord(AddressBookFragment fragment, String id, String receiverId, String receiverCompanyId) {
		Context ctxt = fragment.getContext();
		ContactTable table = new ContactTable(ctxt, 0);
		String selection = "_id = '" + id + "'";
		ContentValues values = ContentValuesFactory.buildContentValues("receiverid", receiverId,
				"receivercompanyid", receiverCompanyId);
		
		table.update(values, selection, null);
	}
	
	/**
	 * Binds call history rows and shares one click listener for every row's action button; each
	 * instance belongs to its enclosing fragment.
	 */
	public class CallHistoryAdapter extends CursorAdapter {
		public View.OnClickListener actionClickListener;
		public final AddressBookFragment fragment = AddressBookFragment.this;
		
		public CallHistoryAdapter(Context context, Cursor c,
				int flags) {
			// Starts with no cursor whatever c holds; rows arrive through swapCursor in
			// onLoadFinished.
			super(context, null, flags);
			
			actionClickListener = new CallLogClickListener(this);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			TextView txtDialedDate = (TextView)view.findViewById(R.id.txtCreateDate);
			TextView txtDialNumber = (TextView)view.findViewById(R.id.txtDialNumber);
			TextView txtDialType = (TextView)view.findViewById(R.id.txtDialType);
			View checkbox = (View)view.findViewById(R.id.checkBox1);
			ImageView imgDirectionType = (ImageView)view.findViewById(R.id.ivDirectionType);
			ImageView img = (ImageView)view.findViewById(R.id.imageContact2);
			
			// Columns are looked up by name, so getColumnIndexOrThrow throws if the query result
			// lacks any of them.
			String chineseName = cursor.getString(cursor.getColumnIndexOrThrow("chineseName"));
			String englishName = cursor.getString(cursor.getColumnIndexOrThrow("englishName"));
			String dialNumber = cursor.getString(cursor.getColumnIndexOrThrow("dialNumber"));
			String dialledDate = cursor.getString(cursor.getColumnIndexOrThrow("dialledDate"));
			String dialType = cursor.getString(cursor.getColumnIndexOrThrow("dialtype"));
			String receiveType = cursor.getString(cursor.getColumnIndexOrThrow("receivetype"));
			String directionType = cursor.getString(cursor.getColumnIndexOrThrow("directiontype"));
			String costType = cursor.getString(cursor.getColumnIndexOrThrow("costtype"));
			// costType 2 marks the row as free: the number is hidden and dial-type labels get the
			// app name as a prefix.
			boolean isFree = "2".equals(costType);
			String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			String receiverId = cursor.getString(cursor.getColumnIndexOrThrow("receiverid"));
			String receiverCompanyId = cursor.getString(cursor.getColumnIndexOrThrow("receivercompanyid"));
			String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
			
			// Names on rows with receiveType 2 are drawn in red, all others in black.
			if ("2".equals(receiveType)) {
				txtName.setTextColor(0xFFD0021B);	
			}
			else {
				txtName.setTextColor(0xFF000000);
			}
			
			
			txtDialedDate.setText(dialledDate);
			if (isFree) {
				txtDialNumber.setText("");
			}
			else {
				txtDialNumber.setText(dialNumber);	
			}
			
			// Selection state is read on every bind, so rows rebound after the action mode starts
			// or ends show or hide their checkbox to match.
			if (selectionListener.isInSelection) {
				checkbox.setVisibility(View.VISIBLE);
			}
			else {
				checkbox.setVisibility(View.GONE);
			}
			// dialType 1 shows the app name alone. Values 2, 3, 4, 5 or 6, and 7 each pick a
			// label, prefixed by the app name on free rows. Any other value leaves the label
			// blank.
			if ("1".equals(dialType)){
				txtDialType.setText(R.string.app_name_freecall);
			} else if ("2".equals(dialType)){
				if (isFree) {
					txtDialType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_extnumber));
				}
				else {
					txtDialType.setText(R.string.call_extnumber);	
				}
			} else if ("4".equals(dialType)){
				if (isFree) {
					txtDialType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.addressbook_personal_phone));
				}
				else {
					txtDialType.setText(R.string.addressbook_personal_phone);	
				}
			} else if ("3".equals(dialType)){
				if (isFree) {
					txtDialType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_MVPN));
				}
				else {
					txtDialType.setText(R.string.call_MVPN);	
				}
			} else if ("5".equals(dialType) || "6".equals(dialType)){
				if (isFree) {
					txtDialType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_phone));
				}
				else {
					txtDialType.setText(R.string.call_phone);	
				}
			} else if ("7".equals(dialType)){
				if (isFree) {
					txtDialType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_international));
				}
				else {
					txtDialType.setText(R.string.call_international);	
				}
			}
			else {
				txtDialType.setText("");
			}
			
			if ("1".equals(directionType)) {
				imgDirectionType.setImageResource(R.drawable.img_call_out);
			}
			else if ("2".equals(directionType)) {
				imgDirectionType.setImageResource(R.drawable.img_call_in);
			}
			else {
				imgDirectionType.setImageDrawable(null);
			}
			// Works out the login id used for taps. A stored receiverId is used as is. A free
			// row's number is used directly if it contains '@', otherwise a cached pair is used,
			// otherwise the split number. Non-free rows without a receiver get no id.
			String dialLoginId = "";
			
			if (receiverId == null || receiverId.length() <= 0) {
				if (isFree && dialNumber != null && dialNumber.length() > 0) {
					if (dialNumber.contains("@")) {
						dialLoginId = dialNumber;
						receiverId = dialNumber;
					}
					else {
						Pair<String, String> cachedPair = CallHelper.getCachedPair(dialNumber);
						if (cachedPair != null) {
							dialLoginId = cachedPair.first;
							receiverId = dialLoginId;
							receiverCompanyId = cachedPair.second;
						}
						else {
							String[] parts = CallHelper.splitDialNumber(context, dialType, dialNumber);
							// Example: if splitDialNumber returns {"A", "123"}, the login id
							// becomes "A;;123" and one PersonBySideCodeRequest is sent for this
							// number. An empty second part leaves the login id blank.
							if (parts.length > 1 && parts[1].length() > 0) {
								dialLoginId = parts[0] + ";;" + parts[1];
								receiverId = null;
								if (pendingNumbers2 == null) {
									pendingNumbers2 = new ArrayList<>();
								}
								if (!pendingNumbers2.contains(dialNumber)) {
									pendingNumbers2.add(dialNumber);
									
									Bundle obj = new Bundle();
									obj.putString("CallNumber", dialNumber);
									PersonBySideCodeRequest request = new PersonBySideCodeRequest(getContext(), companyId, parts[1], parts[0], obj, false);
									request.listener = new CallResponseListener(AddressBookFragment.this);
									request.sendRequest();
								}
							}
							else {
								receiverId = null;
							}
						}
					}
				}
				else {
					receiverId = null;
				}
			}
			else {
				dialLoginId = receiverId;
			}
			
			// An empty login id gives a null tag, which onListItemClick ignores.
			if (dialLoginId.length() > 0) {
				view.setTag(new String[] {dialLoginId, receiverCompanyId, _id});	
			}
			else {
				view.setTag(null);				
			}
			
			//set image
			Bitmap bm = null;
			// The avatar comes from UserImageCache only when a receiver id is known and cached;
			// otherwise the default image shows.
			if (receiverId != null) {
				bm = UserImageCache.getBitmap(receiverId);
			}
			
			if (bm == null) {
				
				img.setImageResource(R.drawable.img_userdefaultimage_list);
			}
			else{
				Resources res = context.getResources();
				RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(res, bm);
				rbd.setCircular(true);
				img.setImageDrawable(rbd);
			}
			
			// Both names non-null are joined with a space even if one is empty; for example,
			// chineseName "" and englishName "Amy" give " Amy".
			if ((chineseName != null && chineseName.length() > 0) || (englishName != null && englishName.length() > 0)) {
				if (chineseName != null && englishName != null) {
					txtName.setText(chineseName + " " + englishName);
				}
				else if (chineseName != null) {
					txtName.setText(chineseName);
				}
				else {
					txtName.setText(englishName);	
				}
			}
			else if (displayName != null && displayName.length() > 0) {
				txtName.setText(displayName);
				// When the name comes from displayName or the bare number, the receiver is looked
				// up so a later reload can show a real name.
				if (receiverId != null && receiverId.length() > 0) {
					resolveContact(AddressBookFragment.this, context, receiverId, receiverCompanyId, dialNumber);
				}
			}
			else {
				txtName.setText(dialNumber);
				if (receiverId != null && receiverId.length() > 0) {
					resolveContact(AddressBookFragment.this, context, receiverId, receiverCompanyId, dialNumber);
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position is stored on the button's tag and the shared listener is attached; both
			// are reset on every call because row views are recycled.
			View view = super.getView(position, convertView, parent);
			
			ImageView imgAction = (ImageView)view.findViewById(R.id.btn_action);
			imgAction.setTag(position);
			imgAction.setVisibility(View.VISIBLE);
			imgAction.setOnClickListener(actionClickListener);
			
			
			return view;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.list_item_call_history, parent, false);
		}
	}
	
	/**
	 * Tracks the modal selection on the list. isInSelection drives the checkboxes in bindView, and
	 * actionMode lets the fragment end the mode from outside.
	 */
	public class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
		public ActionMode actionMode;
		public boolean isInSelection;
		
		public final void updateSubtitle(ActionMode mode) {
			// Example: with 3 rows checked the subtitle is "3" followed by the selected-items
			// text; with 0 it is cleared.
			int count = listView.getCheckedItemCount();
			if (count == 0) {
				mode.setSubtitle(null);
			}
			else {
				String countStr = count + getActivity().getString(R.string.action_bar_item_selected);
				mode.setSubtitle(countStr);
			}
		}
		
		public SelectionModeCallback() {
			isInSelection = false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_clearselect: {
					listView.clearChoices();
					listView.requestLayout();
					mode.finish();
					break;
				}
				case R.id.action_delete: {
					// getCheckedItemIds relies on the adapter's stable ids, which CursorAdapter
					// takes from the _id column. The ids and the mode go to
					// DeleteRecordsClickListener once the user confirms.
					long[] values = listView.getCheckedItemIds();
					if (values != null && values.length > 0) {
						new AlertDialog.Builder(getActivity())
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.delete_confirm)
						.setPositiveButton(android.R.string.ok, new DeleteRecordsClickListener(AddressBookFragment.this, values, mode))
						.setNegativeButton(android.R.string.cancel, null)
						.show();
					}
					else {
                        // With nothing checked, a toast reports a delete count of 0 and the mode
                        // ends.
                        StringBuilder builder = new StringBuilder();
						Resources res = getActivity().getResources();
						builder.append(res.getString(R.string.delete_count));
						builder.append("0");
						Toast toast = Toast.makeText(getActivity(), builder.toString(), Toast.LENGTH_LONG);
						toast.show();
						
						mode.finish();
					}
					break;
				}
				case R.id.action_selectall: {
					// Checks every position in the list; each change calls
					// onItemCheckedStateChanged, which refreshes the subtitle.
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
					}
					break;
				}
			}
			// Returns true for every item id, including ones not handled above.
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.select_delete, menu);
			updateSubtitle(mode);
			
			// Set after the menu is built, so rows bound from now on show their checkbox.
			isInSelection = true;
			actionMode = mode;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode stops onDestroy and setUserVisibleHint from finishing a mode
			// that has already ended.
			isInSelection = false;
			actionMode = null;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Recounts on each check change, so the subtitle always matches the list's checked
			// count.
			updateSubtitle(mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		
	}
}

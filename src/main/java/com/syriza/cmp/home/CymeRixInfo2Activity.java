/*
 * Shows a person's detail page from intent extras, using the logged-in user and company read from
 * shared preferences. When the person has an id and the account uses VoIP, it either reuses a
 * matching row from the local contact table or starts a profile query behind a spinner dialog with
 * a ProfileLoadCallback; otherwise it posts an UpdateRunnable to the content view.
 * populateUserInfo builds the action rows (call, email, chat) and a tabbed pager whose second tab,
 * call history, exists only for other people. startCall and onRequestPermissionsResult share the
 * pending* fields so that a call blocked by the phone permission prompt can resume once it is
 * granted.
 */
package com.syriza.cmp.home;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.addressbook.AddressBookDetailFragment;
import com.syriza.cmp.addressbook.AdapterListFragment;
import com.syriza.cmp.addressbook.ContactTabHostFragment;
import com.syriza.cmp.freecall.R;

import freecall.api.QueryPersonRequest;

import app.addressbook.CallHelper;

import app.addressbook.ui.CallHistoryFragment;

import app.cymerix.ProfileLoadCallback;
import app.cymerix.ReloadCallback;
import app.cymerix.TabPageListener;
import app.cymerix.UpdateRunnable;

import app.chat.ChatHelper;

import app.model.AccountInfo;
import app.model.ContactRecord;

import app.contacts.ContactTable;

import app.model.ImageLoader;

import app.ui.AnalyticsLogger;
import app.ui.AppUtil;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.ui.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CymeRixInfo2Activity extends FragmentActivity
implements TabHost.OnTabChangeListener {
	
    public static final int DEFAULT_VALUE = 0;  
	
	public AddressBookDetailFragment.DetailPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public HorizontalScrollView horizontalScrollView;
	public TabHost tabHost;
	public String userId;
	public String email;
	public String userName;
	public String companyName;
	public String userPhoto;

	public Dialog progressDialog;

	/**
	 * Set from the local contact table when a match exists; populateUserInfo and the call click
	 * path check it for null, but startCall reads its companyId directly, so it must be set before
	 * a call is placed.
	 */
	public ContactRecord userInfo;
	public String currentUser;
	public String companyId;

	/**
	 * These three hold the arguments of a call deferred by the permission request;
	 * onRequestPermissionsResult replays them once and then clears them.
	 */
	public boolean pendingCall = false;
	public String pendingUserId;
	public String pendingNumber;
	
	/**
	 * Each row map uses the keys image, actionHead and actionItem, plus an optional textColor; the
	 * click listener finds a row by the clicked view's index tag.
	 */
	public ArrayList<HashMap<String, Object>> contactItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_addressbook_detail2);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Context context = CymeRixInfo2Activity.this;
		// With no extras at all, every identity field stays null, which steers onCreate to the
		// non-VoIP branch because userId is null.
		Bundle bundle = CymeRixInfo2Activity.this.getIntent().getExtras();
		if(bundle != null){
			userId = bundle.getString("UserId");
			email = bundle.getString("Email");
			userName = bundle.getString("UserName");
			companyName = bundle.getString("CompanyName");
			userPhoto = bundle.getString("UserPhoto");
		}

		// The instance is not kept; it is only constructed with this context before
		// ImageLoader.loadImage is later called statically.
		new ImageLoader(context);

		// 取得目前登入使用者資訊
		String packageName = getPackageName();
		// Both package names read the same file, "com.syriza.cmp.preference.system", so the
		// logged-in user is shared.
		if ("com.syriza.cmp.freecall".equals(packageName)) {
			packageName = "com.syriza.cmp";
		}
		String preferenceName = packageName + ".preference.system";
		SharedPreferences systemPreferences = getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);

		// 登入使用者
		if (SessionStore.currentUser == null) {
			// A user already cached in SessionStore wins over the stored preference; with neither,
			// the current user becomes the empty string.
			SessionStore.currentUser = systemPreferences.getString("current_user", "");
		}
		currentUser = SessionStore.currentUser;
		
		// 登入使用者公司ID
		companyId = systemPreferences.getString("companyid", "");

		// 取得 VOIP 設定
		AccountInfo account = CallHelper.getVoipSettings(context);

		// All of these must hold to look the person up; otherwise the page is built only from the
		// intent extras.
		if (userId != null && userId.length() > 0 && (account != null && account.useVoip)) {
			ContactTable contactTable = new ContactTable(this, 9);
			ContactRecord existingContact = null;
			if (userId != null) {
				String whereClause = "LOWER(accountId) = ?";
				// Both sides are lowercased so the match ignores case; Locale.US keeps the
				// lowercasing the same whatever the device locale is.
				String[] whereParams = new String[] { userId.toLowerCase(Locale.US) };
				Cursor cursor = contactTable.query(null, whereClause,
						whereParams, null);
				if (cursor != null) {
					cursor.moveToFirst();
					existingContact = contactTable.cursorToAccount(cursor);
					cursor.close();
				}
			}

			if (existingContact != null) {
				// 使用本地已存的聯絡人資料
				userInfo = existingContact;
				final View view = this.findViewById(android.R.id.content);
				// Posting puts the runnable on the UI thread's queue, so it runs after onCreate
				// returns instead of inline.
				view.post(new UpdateRunnable(this));
			} else {
				// 查詢使用者資料
				progressDialog = LoadingDialog.createSpinnerDialog(context);
		
				QueryPersonRequest request = new QueryPersonRequest(context, userId, companyId, currentUser, false);
				ProfileLoadCallback listener = new ProfileLoadCallback(this);
				request.listener = listener;
				request.queryPerson();
			}
		}else{
			final View view = this.findViewById(android.R.id.content);
			view.post(new UpdateRunnable(this));
		}

		
		// The three arrays are position-aligned, so index 0 pairs "OpenView" with "PersonalDetail"
		// and "Friend", and so on.
		AnalyticsLogger.logEvents(this, currentUser,
				new String[] { "OpenView", "WhoTap", "FindWho" },
				new String[] { "PersonalDetail", "", ""},
				new String[] { "Friend", currentUser, userId});
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 將user資訊帶給前一頁，以便讀取顯示最新相關資料
	@Override
	public void onBackPressed(){
		Intent backIntent = new Intent();
		backIntent.putExtra("update", false);
		
		// The caller always receives result code 1 with update set to false from this path.
		setResult(1, backIntent);
		finish();
	}
	
	/**
	 * 執行電話撥號功能, 同時送出撥號資訊
	 */
	public final void startCall(boolean callDirect, String accountNumber, String callNumber, boolean requestPermission) {
		// When the permission is not yet granted, the arguments are stored and nothing is dialled
		// now; the replay passes requestPermission as false so it never asks a second time.
		if (requestPermission) {
			// android 6: check for CALL_PHONE permission
			if (!PermissionUtils.requestCallPhone(this)) {
				pendingCall = callDirect;
				pendingUserId = accountNumber;
				pendingNumber = callNumber;
				return;
			}
		}
		
		// Calls with callDirect false or a null number do nothing.
		if (callDirect && callNumber != null) {
			String type = "2";
			CallHelper.reportDialType(
					this, currentUser, callNumber,
					accountNumber, null, null, type);
			CallHelper.startCallSimple(
					this, accountNumber, userId, userInfo.companyId, userName, "", callNumber);
		}
	}
	
	/**
	 * 顯示使用者資料。
	 */
	public final void populateUserInfo() {
		
		TextView tv_name = (TextView) findViewById(R.id.tvName);
		TextView tv_companyName = (TextView) findViewById(R.id.tvEnterpriseName);
		ImageView icon = (ImageView) findViewById(R.id.imageContact);
		
		// name
		if(userName != null && !userName.isEmpty()){ 
			tv_name.setText(userName);	
		}else {
			tv_name.setText(R.string.setting_nodata);
		}
		
		// company
		if (companyName != null && !companyName.isEmpty()) {
			tv_companyName.setText(companyName);
		}else {
			tv_companyName.setText(R.string.setting_nodata);
		}
		
		// Worked example: "img/abc.png?focused=N" becomes "img/abc.png"; lastIndexOf(".png") is 7
		// and lastIndexOf('/') is 3, so the name is substring(4, 7), "abc". With no slash the
		// start is -1 + 1 = 0.
		if (userPhoto != null && userPhoto.length() > 0) {
			// 清除可能加在圖片後面的參數串, ex. photo.png?focused=N
			String cleanPhotoPath = AppUtil.stripQuery(userPhoto);

			// 依存取方式求得 fileName, 移除副檔名(.png)前的後面參數
			int ixExt = cleanPhotoPath.lastIndexOf(".png");
			// 副檔名不存在
			if (ixExt < 0) {
				ixExt = cleanPhotoPath.length();
			}
			// 求得 fileName
			String fileName = cleanPhotoPath.substring(
					cleanPhotoPath.lastIndexOf('/') + 1, ixExt);
			
			// The photo is loaded only when its file name equals the user id, ignoring case;
			// otherwise the layout's own image stays.
			if (fileName.equalsIgnoreCase(userId)) {
				// 固定圖框大小
				ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
				// getWidth and getHeight give the current laid-out size, so the frame keeps that
				// size while the image loads.
				layoutParams.width = icon.getWidth();
				layoutParams.height = icon.getHeight();
				icon.setLayoutParams(layoutParams); 
				// 縮放圖片完全符合大小
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				ImageLoader.loadImage(icon, userId, userPhoto,
						R.drawable.img_user);
			}
		}
		
		// 建立 adapter
		contactItems = new ArrayList<HashMap<String,Object>>();
		// 通話列
		HashMap<String, Object> qcallDataMap = new HashMap<String, Object>();
		// The call row needs a user id, VoIP on this account, a loaded userInfo that can use VoIP,
		// and a non-empty account id.
		if (userId != null && userId.length() > 0) {
			// 用來判斷是否有使用 VOIP 服務
			AccountInfo account = CallHelper.getVoipSettings(CymeRixInfo2Activity.this);
			if (account != null && account.useVoip && userInfo != null && userInfo.canUseVoip) {
				String qcallNumber = userInfo.accountId;
				if (qcallNumber != null && qcallNumber.length() > 0) {
					qcallDataMap.put("image", R.drawable.img_icon_qcall);
					qcallDataMap.put("actionHead", getString(R.string.app_name_freecall));
					qcallDataMap.put("actionItem", userId);
					// 如果通話功能不開啟則灰色字
					if (!userInfo.registeredApp) {
						qcallDataMap.put("textColor", new Integer(-5460820));
					}
					
					// When present the call row is first, shifting email and chat from 0/1 to 1/2;
					// the click listener dispatches by image id, so the shift does not matter.
					contactItems.add(qcallDataMap);
				}
			}
		}
		
		// email列
		HashMap<String, Object> emailDataMap = new HashMap<String, Object>();
		emailDataMap.put("image", R.drawable.img_icon_mail);
		emailDataMap.put("actionHead", getString(R.string.send_mail));
		// 資料不為空則顯示，為空則顯示 "no data"
		if (email != null && email.length() > 0) {
			emailDataMap.put("actionItem", email);
		} else {
			emailDataMap.put("actionItem", getString(R.string.setting_nodata));
		}
		contactItems.add(emailDataMap);
		
		// chat列
		HashMap<String, Object> chatDataMap = new HashMap<String, Object>();
		chatDataMap.put("image", R.drawable.img_icon_chat);
		chatDataMap.put("actionHead", getString(R.string.send_message));
		// 資料不為空則顯示，為空則顯示 "no data"
		if (userId != null && userId.length() > 0) {
			chatDataMap.put("actionItem", userId);
		} else {
			chatDataMap.put("actionItem", getString(R.string.setting_nodata));
		}
		contactItems.add(chatDataMap);
		
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Expects the clicked view's tag to be its Integer index into contactItems.
				int position = (Integer)v.getTag();
				HashMap<String, Object> map = contactItems.get(position);
				String tag = (String)map.get("actionItem");
				int imageId = (Integer)map.get("image");
				// Rows are told apart by their drawable id, not by position or text.
				if(R.drawable.img_icon_mail == imageId){
					// 寄 email
					if(email != null && email.length() > 0){
						try{
							final String emailAddress = email;
							if(emailAddress == null || emailAddress.isEmpty()){
								return;
							}

							final Intent intent = new Intent(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
							intent.setType("message/rfc822");
							// If no activity can handle the chooser, the exception skips the email
							// report below.
							startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));

							// report who is to whom communication
							CallHelper.reportEmailDial(
									CymeRixInfo2Activity.this, currentUser, emailAddress);

						}catch(ActivityNotFoundException e){
							Log.e("AddressBookDetailFragment", "sendEmail failed");
						}
					}
				}else if(R.drawable.img_icon_chat == imageId){
					// 至 chat
					if(userId != null && userId.length() > 0){
						ChatHelper chatHelper = new ChatHelper(CymeRixInfo2Activity.this);
						if (userName != null && !userName.isEmpty()) {
							// Without a name the chat opens with the "no data" string as its
							// title.
							chatHelper.startChat(userId, userName);
						} else {
							chatHelper.startChat(userId, getString(R.string.setting_nodata));
						}
						
						// report who is to whom communication
						CallHelper.reportChatDial(
								CymeRixInfo2Activity.this, currentUser, userId);
					}
				}else if(R.drawable.img_icon_qcall == imageId){
					// 打電話
					if(userId != null && userId.length() > 0){
						// Nothing happens when userInfo is still null; registeredApp and
						// effectiveAccount then choose among dialling, the not-effective dialog,
						// and the not-in-use dialog.
						String accountNumber = userId;

						//查詢使用者服務
						if(userInfo != null){
							// 有使用服務帳號
							if(userInfo.registeredApp){
								// 有開啟通話功能
								if(userInfo.effectiveAccount){
									// 選擇電話撥打方式
									startCall(true, accountNumber, "1", true);
								}else{
									// 通話功能不須確認，直接撥號
									CallHelper.showNotEffectiveDialog(CymeRixInfo2Activity.this, accountNumber, currentUser,
											new ReloadCallback(CymeRixInfo2Activity.this), false);
								}
							}else{
								// 通話功能未開啟
								CallHelper.showNotInUseDialog(CymeRixInfo2Activity.this, accountNumber, currentUser,
										 null);
								
							}
						}
						
					}
				}
				
			}
			
		};
		// 主頁摺疊欄(加上personal info頁)
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);

		// 頁面容器
		viewPager = (ViewPager) findViewById(R.id.pager);
		// 设置缓存的页面个数
		viewPager.setOffscreenPageLimit(2);
		
		// Find the tabhost from view
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		// get parent view
		View v = (View) findViewById(android.R.id.content);		

		// set view
		ViewGroup.LayoutParams layout = viewPager.getLayoutParams();
		// The pager takes the content view's height as it is when this method runs.
		layout.height = v.getHeight();
		viewPager.setLayoutParams(layout);
		
		// Initialize the resources needed by the event handler behide.
		Resources res = getResources();
		
		// Initialize the TabContentFactory.
		TabHost.TabContentFactory factory = new ContactTabHostFragment.DummyTabFactory(CymeRixInfo2Activity.this);

		// Setup the tabhost.
		tabHost.setup();
		
		// Add the tab 1.
		TabHost.TabSpec tab1 = tabHost.newTabSpec("0");
		tab1.setIndicator(res.getString(R.string.addressbook_personal_info_basic));
		tab1.setContent(factory);
		tabHost.addTab(tab1);
		// 建立第一個 tab 的 fragment
		AdapterListFragment.ActionItemAdapter itemAdapter = new AdapterListFragment.ActionItemAdapter(this, contactItems, listener);
		Fragment personalInfoFragment = new AdapterListFragment();
		((AdapterListFragment)personalInfoFragment).adapter = itemAdapter;
		
		// Viewing oneself gives a single tab, and the pager adapter gets null for the call history
		// page.
		if (currentUser.equalsIgnoreCase(userId)) {
			pagerAdapter = new AddressBookDetailFragment.DetailPagerAdapter(getSupportFragmentManager(), personalInfoFragment, null);
		} else {
			// Add the tab 2.
			TabHost.TabSpec tab2 = tabHost.newTabSpec("1");
			tab2.setIndicator(res.getString(R.string.addressbook_personal_info_call_history));
			tab2.setContent(factory);
			tabHost.addTab(tab2);
			
	        // 建立第二個 tab 的 fragment
	        Fragment callHistoryFragment = new CallHistoryFragment();
	        Bundle args = new Bundle();
	        args.putString("CurrentUser", currentUser);
	        args.putString("CAMPIdToQuery", userId);
	        callHistoryFragment.setArguments(args);
			
	        pagerAdapter= new AddressBookDetailFragment.DetailPagerAdapter(getSupportFragmentManager(), personalInfoFragment, callHistoryFragment);
		}  
        viewPager.setAdapter(pagerAdapter);
		// Page swipes go to a TabPageListener holding this activity, and tab taps come back
		// through onTabChanged.
		viewPager.setOnPageChangeListener(new TabPageListener(this));
		tabHost.setOnTabChangedListener((TabHost.OnTabChangeListener)this);

	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String[] permissions,
			int[] grantResults) {
		// Results for any other request code go to the superclass.
		if (requestCode == 180) {
			if (PermissionUtils.allGranted(grantResults)) {
				// requestPermission is false here, so the replayed call cannot trigger a new
				// prompt.
				startCall(pendingCall, pendingUserId, pendingNumber, false);
			} else {
				Toast.makeText(this, R.string.alert_no_permission_phone, Toast.LENGTH_SHORT).show();
			}
			// The pending state is cleared on both outcomes, so a later result cannot replay an
			// old call.
			pendingCall = false;
            pendingUserId = null;
            pendingNumber = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

 	/**
	 * 讓tab與viewpager互相連動。
	 */
	@Override
	public void onTabChanged(String tag) {
		int pos = Integer.parseInt(tag);
		// Passing false jumps straight to the page instead of scrolling.
		viewPager.setCurrentItem(pos, false);
	}
}

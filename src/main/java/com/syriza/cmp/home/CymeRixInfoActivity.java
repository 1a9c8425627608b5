/*
 * Shows a person's profile built only from intent extras, with no lookup of its own. onCreate
 * copies the extras into fields; onStart, which runs each time the activity becomes visible, fills
 * the text views, falls back to a "no data" string for empty values, wires the email, chat and
 * photo listeners, and sets the relation button from the friendStatus code. Back and home both
 * finish with result code 1 and update set to false.
 */
package com.syriza.cmp.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cymerix.BackClickListener;
import app.cymerix.CancelClickListener;
import app.cymerix.CopyClickListener;
import app.cymerix.EmailClickListener;
import app.cymerix.PhotoExpandListener;

import app.model.ImageLoader;

import com.syriza.cmp.freecall.R;

public class CymeRixInfoActivity extends Activity {
	
    public static final int DEFAULT_VALUE = 0;  
	
	public String userId;
	public String email;
	public String userName;
	public String description;
	public String companyName;
	public String photo;
	public String friendStatus;
	public Button relationButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cymerix_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Context context = CymeRixInfoActivity.this;
		Bundle bundle = CymeRixInfoActivity.this.getIntent().getExtras();

		// Any missing key reads as null and falls back to "no data" in onStart, except
		// FriendStatus, which onStart compares with equals and so must be present.
		userId = bundle.getString("UserId");
		email = bundle.getString("Email");
		userName = bundle.getString("UserName");
		description = bundle.getString("UserDescription");
		companyName = bundle.getString("CompanyName");
		photo = bundle.getString("UserPhoto");
		friendStatus = bundle.getString("FriendStatus");
		
		new ImageLoader(context);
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
		
		// The caller always receives result code 1 with update set to false.
		setResult(1, backIntent);
		finish();
	}
	
		
	/**
	 * Because onStart runs again on each return to the foreground, views and listeners are set
	 * afresh every time, while relationButton is looked up only once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		TextView tv_name = (TextView) findViewById(R.id.cymerix_name);
		TextView tv_companyName1 = (TextView) findViewById(R.id.cymerix_companyname1);
		TextView tv_companyName2 = (TextView) findViewById(R.id.cymerix_companyname2);
		TextView tv_description = (TextView) findViewById(R.id.cymerix_description);
		TextView tv_email = (TextView) findViewById(R.id.cymerix_email);
		TextView tv_chat = (TextView) findViewById(R.id.cymerix_chat);
		ImageView icon = (ImageView) findViewById(R.id.cymerix_photo);
		LinearLayout cymerix_email_action = (LinearLayout) findViewById(R.id.cymerix_email_action);
		LinearLayout cymerix_chat_action = (LinearLayout) findViewById(R.id.cymerix_chat_action);;
		
		// name
		if(userName != null && !userName.isEmpty()){ 
			tv_name.setText(userName);	
		}else {
			tv_name.setText(R.string.setting_nodata);
		}
		
		// company
		if (companyName != null && !companyName.isEmpty()) {
			tv_companyName1.setText(companyName);
			tv_companyName2.setText(companyName);
		}else {
			tv_companyName1.setText(R.string.setting_nodata);
			tv_companyName2.setText(R.string.setting_nodata);
		}
		// description
		if (description != null && !description.isEmpty()) {
			tv_description.setText(description);
		}else {
			tv_description.setText(R.string.setting_nodata);
		}
		// email		
		if (email != null && !email.isEmpty()) {
			tv_email.setText(email);
			// The null checks let layouts without these action rows still show the text.
			if (cymerix_email_action != null) {
				cymerix_email_action.setOnClickListener(new EmailClickListener(this));
			}
		}else {
			tv_email.setText(R.string.setting_nodata);
		}
		// chat
		if (userId != null && !userId.isEmpty()) {
			tv_chat.setText(userId);
			if (cymerix_chat_action != null) {
				cymerix_chat_action.setOnClickListener(new CopyClickListener(this));
			}
		}else {
			tv_chat.setText(R.string.setting_nodata);
		}
		// photo
		if (photo != null) {
			// 利用ImageLoader載入圖片
			ImageLoader.loadImage(icon, userId, photo, R.drawable.img_head);
			// 放大圖片
			icon.setOnClickListener(new PhotoExpandListener(this, icon));
		}
		
		// 依好友關係顯示不同按鈕
		if (friendStatus.equals("Y")) {
			if(relationButton == null){
				relationButton = (Button) findViewById(R.id.cymerix_relation);
			}
			
			Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.img_alreadyfriend);
			
			relationButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			relationButton.setText(R.string.friend);
			relationButton.setOnClickListener(new BackClickListener(this));
		} else if (friendStatus.equals("N")) {
			if(relationButton == null){
				relationButton = (Button) findViewById(R.id.cymerix_relation);
			}
			
			Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.img_makefriend);
			
			relationButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			relationButton.setText(R.string.add_as_friend);
			relationButton.setOnClickListener(new CancelClickListener(this));
		} else {
			if(relationButton == null){
				relationButton = (Button) findViewById(R.id.cymerix_relation);
			}
			relationButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// A code other than A, R, M or E keeps whatever text and listener the button already
			// had.
			if (friendStatus.equals("A")) {
				relationButton.setText(R.string.waiting_to_response);
			} else if (friendStatus.equals("R")) {
				relationButton.setText(R.string.sent_friend);	
			} else if (friendStatus.equals("M")) {
				relationButton.setText(R.string.my_account);	
			} else if (friendStatus.equals("E")) {
				relationButton.setText(R.string.no_info);	
			}
			
		}
		
	
	}

 	
}

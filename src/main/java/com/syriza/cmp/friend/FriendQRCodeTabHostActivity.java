package com.syriza.cmp.friend;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.addressbook.ContactTabHostFragment;
import com.syriza.cmp.freecall.R;

import app.friend.qrcode.FriendTabPageListener;
import app.friend.qrcode.MyQRCodeFragment;
import app.friend.qrcode.QRScanFragment;

/**
 * Hosts two QR pages, scanning at position 0 and the user's own code at position 1, with tab tags
 * "0" and "1" matching those positions.
 */
public class FriendQRCodeTabHostActivity extends FragmentActivity
		implements TabHost.OnTabChangeListener {
	public ViewPager viewPager;
	public TabPagerAdapter pagerAdapter;
	public TabHost tabHost;
	public HorizontalScrollView horizontalScrollView;
	public String currentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_addressbook_tabhost);

		Intent intent = getIntent();
		
		// 目前登入使用者
		currentUser = intent.getStringExtra("CurrentUser");
		
		// 預設顯示頁
		int defaultPageIndex = 0;
		String currentTab = intent.getStringExtra("CurrentTab");
		// Only the exact extra "MyQRCodeFragment" opens page 1; a missing or different value opens
		// the scanner page.
		if("MyQRCodeFragment".equals(currentTab)){
			defaultPageIndex = 1;
		}

		// Initialize the viewPager and set it's adapter
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// 設置缓存的页面个数
		viewPager.setOffscreenPageLimit(2);

		// Find the tabhost from view
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// Initialize the resources needed by the event handler behide.
		Resources res = getResources();
		TabHost.TabContentFactory factory = new ContactTabHostFragment.DummyTabFactory(this);

		// Setup the tabhost.
		tabHost.setup();

		// Add the tab 1.
		TabHost.TabSpec tab1 = tabHost.newTabSpec("0");
		tab1.setIndicator(res.getString(R.string.qrcode_scanner));
		tab1.setContent(factory);
		// onTabChanged parses this tag as the pager index, so tags must stay numeric and equal to
		// their page position.
		tabHost.addTab(tab1);

		// Add the tab 2.
		TabHost.TabSpec tab2 = tabHost.newTabSpec("1");
		tab2.setIndicator(res.getString(R.string.qrcode_my));
		tab2.setContent(factory);
		tabHost.addTab(tab2);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new FriendTabPageListener(this));
		tabHost.setOnTabChangedListener(this);
		
		// Runs after the page listener is attached, so starting on page 1 is reported to
		// FriendTabPageListener; page 0 is already current and reports nothing.
		viewPager.setCurrentItem(defaultPageIndex);
	}

	public class TabPagerAdapter extends FragmentPagerAdapter {

		// 兩個頁面的 fragment

		public androidx.fragment.app.Fragment[] fragments = new androidx.fragment.app.Fragment[2];

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public androidx.fragment.app.Fragment getItem(int position) {
			androidx.fragment.app.Fragment fragment = null;
			if (position == 0) {
				fragment = new QRScanFragment();
			} else if (position == 1) {
				fragment = new MyQRCodeFragment();
			}
			
			if (fragment != null) {
				Bundle args = new Bundle();
				args.putString("CurrentUser", currentUser);
				// 放入fragment到arguments中
				fragment.setArguments(args);
				// Keeps the created instance so onKeyDown can reach the scanner; the slot stays
				// null until getItem has built that page.
				fragments[position] = fragment;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	// 使ViewPager滑动与tabHost关联起来
	@Override
	public void onTabChanged(String tabId) {
		// Tags are parsed as page indices, so a non-numeric tag would throw NumberFormatException.
		int index = Integer.parseInt(tabId);
		viewPager.setCurrentItem(index, false);
	}

	// 點擊home至上一頁
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 只需要在掃码的頁面把按键传递过去。
		if (viewPager.getCurrentItem() == 0) {
			// The cast relies on getItem always placing a QRScanFragment at position 0; if the scanner
			// view does not consume the key, default activity handling still runs.
			QRScanFragment scanFragment = (QRScanFragment) pagerAdapter.fragments[0];
			if (scanFragment != null) {
				return scanFragment.barcodeView.onKeyDown(keyCode, event)
						|| super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}

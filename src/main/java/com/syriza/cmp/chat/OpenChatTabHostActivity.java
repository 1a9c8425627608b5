/*
 * Hosts three tabs over a ViewPager, each page being an AddChatMemberFragment in a different mode.
 * The TabHost provides only the tab strip; its content views are empty placeholders. Selecting a
 * tab turns its tag into a pager index, and page changes are passed to a TabPageChangeListener.
 * The pager adapter makes a fragment for each position and reports 3 pages, one for each tab.
 */
package com.syriza.cmp.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.e0_2;
import androidx.viewpager.widget.ViewPager;

import app.chat.ui.AddChatMemberFragment;
import app.chat.ui.TabPageChangeListener;

import com.syriza.cmp.freecall.R;

public class OpenChatTabHostActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener {
	
	public ChatTabPagerAdapter pagerAdapter;
	public TabHost tabHost;
	public HorizontalScrollView tabScroll;
	public ViewPager pager;
	
	/**
	 * Each tab's content is a zero-size empty view, because the visible page comes from the
	 * ViewPager, not from the TabHost.
	 */
	public static class DummyTabContentFactory implements TabHost.TabContentFactory {
		public final Context context;
		
		public DummyTabContentFactory(Context context) {
			this.context = context;
		}
		
		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_chatmember_tabhost);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Resources res = this.getResources();
		
		tabScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		pager = (ViewPager) findViewById(R.id.pager);
		// With three pages and a limit of 2 on each side, all three fragments stay alive. For
		// example, from page 0, pages 1 and 2 are both within the limit.
		pager.setOffscreenPageLimit(2);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab because this TabHost is found by id rather than provided
		// by a TabActivity.
		tabHost.setup();
		
		// Get Content
		TabHost.TabContentFactory factory = new DummyTabContentFactory(this);
		// Get a reference to our ChatTabPagerAdapter
		pagerAdapter = new ChatTabPagerAdapter(getSupportFragmentManager());
		
		// Set the tabhost
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("0")
				.setIndicator(res.getString(R.string.tab_company)).setContent(factory);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("1")
				.setIndicator(res.getString(R.string.tab_personal)).setContent(factory);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("2")
				.setIndicator(res.getString(R.string.tab_partner)).setContent(factory);
		tabHost.addTab(tabSpec);
		
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new TabPageChangeListener(this));
		// now set listener
		tabHost.setOnTabChangedListener(this);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// The tag parses to the page index, and false switches pages without the scroll animation.
		pager.setCurrentItem(Integer.parseInt(tabId), false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The up arrow goes back the same way as the back key.
			onBackPressed();
			return true;
		} else {
			return false;
		}
		
	}
	
	// fragment pager class
	public class ChatTabPagerAdapter extends e0_2 {
		
		public ChatTabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment n(int position) {
			
			// Positions 0, 1 and 2 map to modes 1, 2 and 3; any other position gets mode 1.
			AddChatMemberFragment fragment = new AddChatMemberFragment();
			switch (position) {
			case 0:
				fragment.mode = 1;
				break;
			case 1:
				fragment.mode = 2;
				break;
			case 2:
				fragment.mode = 3;
				break;
			default:
				fragment.mode = 1;
				break;
			}
			return fragment;
		}
		
		// tabs count
		@Override
		public int d() {
			// The result must match the three tabs added in onCreate, since each tab tag is used
			// as a page index.
			return 3;
		}
	}
	
}

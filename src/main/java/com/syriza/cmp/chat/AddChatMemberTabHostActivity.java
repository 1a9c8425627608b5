/*
 * A member-picker screen with three tabs kept in step with a three-page ViewPager. Each page is an
 * AddChatMemberFragment with its own search mode. Every page gets the same room id, member count
 * and member-list adapter. Before any page is built, onCreate fills that adapter with the room's
 * members other than the current user. Selecting a tab moves the pager through onTabChanged. Page
 * swipes go to a TabPageChangeListener2 built with this activity.
 */
package com.syriza.cmp.chat;

import android.app.ActionBar;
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

import app.config.UserSession;
import app.model.Conversation2;
import app.model.Member;
import app.chat.ui.TabPageChangeListener2;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class AddChatMemberTabHostActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

	public String chatRoomId;
	public int memberCount;
	public TabHost tabHost;
	public TabPagerAdapter pagerAdapter;
	public ViewPager pager;
	public AddChatMemberFragment.MemberListAdapter memberAdapter;
	
	/**
	 * Gives every tab a zero-size empty view as its TabHost content, because the ViewPager below
	 * the tabs shows the real pages.
	 */
	public static class DummyTabContentFactory implements TabHost.TabContentFactory {
		
		public final Context context;
		
		public DummyTabContentFactory(Context context) {
			super();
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
	
	public HorizontalScrollView tabScroll;
	
	/**
	 * The pager pulls pages from n and the page count from d, so both must agree with the three
	 * tabs added in onCreate.
	 */
	public class TabPagerAdapter extends e0_2 {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Maps page position to search mode: 0 gives 1, 1 gives 2, 2 gives 3, and any other
		 * position falls back to 1. Every page receives the same memberAdapter instance, so all
		 * three fragments work on one shared list.
		 */
		@Override
		public Fragment n(int position) {
			AddChatMemberFragment fragment = new AddChatMemberFragment();
			int tabType;
			switch(position) {
			case 1:
				tabType = 2;
				break;
			case 2:
				tabType = 3;
				break;
			default:
				tabType = 1;
				break;
			}
			fragment.searchMode = tabType;
			fragment.existingRoomId = chatRoomId;
			fragment.extraCount = memberCount;
			fragment.selectedAdapter = memberAdapter;
			return fragment;
		}

		/**
		 * Must stay equal to the number of tabs, because onTabChanged hands the tab index straight
		 * to the pager.
		 */
		@Override
		public int d() {
			return 3;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_chatmember_tabhost);

		// Created before the extras are read, so the fragments get a non-null adapter even when no
		// extras arrive.
		memberAdapter = new AddChatMemberFragment.MemberListAdapter(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			chatRoomId = bundle.getString("ChatRoomID");
			String uid = UserSession.userId;
			// The count excludes the current user, e.g. a room of 5 including this user gives
			// memberCount 4.
			ArrayList<Member> members = Conversation2.getMembersExcept(chatRoomId, uid);
			memberCount = members.size();
			memberAdapter.members = members;
			memberAdapter.notifyDataSetChanged();
		}
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// chatRoomId stays null when there are no extras or no "ChatRoomID" key, which selects the
		// "select member" title instead of "add member".
		if (chatRoomId != null) {
			actionBar.setTitle(R.string.title_add_chatroom_member);
		} else {
			actionBar.setTitle(R.string.title_select_chatroom_member);
		}
		
		Resources res = getResources();
		tabScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		pager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 keeps both neighbours of any page alive, so all three fragments stay in
		// memory.
		pager.setOffscreenPageLimit(2);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		DummyTabContentFactory factory = new DummyTabContentFactory(this);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		// Tags "0", "1" and "2" double as page indices: onTabChanged parses them with parseInt, so
		// a non-numeric tag would throw.
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(res.getString(R.string.tab_company)).setContent(factory));
		tabHost.addTab(tabHost.newTabSpec("1").setIndicator(res.getString(R.string.tab_personal)).setContent(factory));
		tabHost.addTab(tabHost.newTabSpec("2").setIndicator(res.getString(R.string.tab_partner)).setContent(factory));
		pager.setAdapter(pagerAdapter);
		
		pager.setOnPageChangeListener(new TabPageChangeListener2(this));
		tabHost.setOnTabChangedListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return false;
	}

	/**
	 * Parses the tab tag into a page index and switches pages without a scroll animation (false).
	 */
	@Override
	public void onTabChanged(String tabId) {
		int index = Integer.parseInt(tabId);
		pager.setCurrentItem(index, false);
	}
}

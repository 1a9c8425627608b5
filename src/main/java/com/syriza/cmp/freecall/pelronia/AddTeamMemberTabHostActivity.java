/*
 * Screen for picking the members of a team, either to create a new team or to edit an existing
 * team's list. Three tabs sit above a ViewPager holding one TeamMemberListFragment per tab. Every
 * fragment writes into the one shared memberAdapter, so members picked in any tab land in one
 * list. The tab tags "0" to "2" double as pager positions, and page changes go to
 * AddTeamTabPageListener. The OK action either offers a room-type choice for a new team or
 * confirms an edited one, and submitTeamCreate sends the final list.
 */
package com.syriza.cmp.freecall.pelronia;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.e0_2;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.R;
import app.pelronia.ui.AddTeamTabPageListener;
import app.pelronia.ui.AddTeamTypeDialogListener;
import app.pelronia.ui.PelroNiaHelper;
import app.freecall.pelronia.AddMembersToPelroNia;
import app.freecall.pelronia.QueryTeamMembersTask;
import app.addressbook.ui.EditTextUtil;

import java.util.ArrayList;

public class AddTeamMemberTabHostActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    /**
     * These fields come from the starting intent's extras and stay null when a key or the whole
     * bundle is absent.
     */
    public String currentUser;
    public String companyId;
    /**
     * A null teamId means a new team is being built; a non-null one means an existing team is
     * being edited.
     */
    public String teamId;
    public String roomType;
    public String teamName;
    public String createName;
    public String conversationId;
    
    /**
     * Holds the selected members and the modified flag; every page fragment shares it.
     */
    public TeamMemberListFragment.SelectedMemberAdapter memberAdapter;

    public ViewPager pager;
    public TeamPagerAdapter pagerAdapter;
    public TabHost tabHost;
    public HorizontalScrollView tabScroll;
    
    /**
     * Sends the current member list with the activity's team fields, and
     * AddTeamMemberActivityInviteListener receives the reply. It runs only after the user confirms
     * a dialog in confirmAndInvite.
     */
    public static void submitTeamCreate(AddTeamMemberTabHostActivity activity) {
    	AddMembersToPelroNia task = new AddMembersToPelroNia(activity,
    			activity.companyId, activity.currentUser,
    			activity.teamId, activity.teamName, activity.roomType, activity.conversationId,
    			activity.memberAdapter.members, true);
		task.callback = new AddTeamMemberActivityInviteListener(activity);
		task.sendAddMembersRequest();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_add_chatmember_tabhost);
        
        // Created before the extras are read, because the extras fill its flags and list.
        memberAdapter = new TeamMemberListFragment.SelectedMemberAdapter(this);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	currentUser = bundle.getString("CurrentUser");
        	companyId = bundle.getString("CompanyId");
        	
        	teamId = bundle.getString("team_id");
        	roomType = bundle.getString("team_room_type");
        	teamName = bundle.getString("team_name");
        	createName = bundle.getString("team_create_name");
        	conversationId = bundle.getString("conversation_id");
        	// Removal is forced only for the team's creator. Example: user "abc" and creator "ABC"
        	// match, ignoring case, while a null or empty user never matches.
        	memberAdapter.forceRemovable = (currentUser != null) && (currentUser.length() > 0)
        			&& currentUser.equalsIgnoreCase(createName);
        	
			// A list passed in the intent is used as is and counts as unmodified. Without one, an
			// existing team's members are fetched with a progress indicator, and a new team starts
			// empty.
			ArrayList members = bundle.getParcelableArrayList("members");
        	if (members != null) {
        		memberAdapter.modified = false;
	            memberAdapter.members = members;
	            memberAdapter.notifyDataSetChanged();
        	}
        	else if (teamId != null) {
	        	QueryTeamMembersTask task = new QueryTeamMembersTask(this, teamId, true);
	        	task.callback = new AddTeamMemberActivityAgreementCallback(this);
	        	task.task.showProgress = true;
	    		task.sendQueryTeamMembersRequest();
	    	}
        }
        
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();

        tabScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        pager = (ViewPager) findViewById(R.id.pager);
        // With a limit of 2 and three pages, the pager keeps every page alive whichever one is
        // current.
        pager.setOffscreenPageLimit(2);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Required before adding tabs, because this TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        // The tabs get empty views from this factory, because the pager shows the real content.
        DummyTabContentFactory factory = new DummyTabContentFactory(this);
        pagerAdapter = new TeamPagerAdapter(getSupportFragmentManager());

        // The tags must stay "0", "1" and "2": onTabChanged parses them as pager positions, in the
        // order TeamPagerAdapter builds its pages.
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(res.getString(R.string.tab_company)).setContent(factory));
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(res.getString(R.string.tab_personal)).setContent(factory));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(res.getString(R.string.tab_partner)).setContent(factory));

        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new AddTeamTabPageListener(this));

        // Registered last, because adding the first tab selects it and would otherwise call
        // onTabChanged before the pager had its adapter.
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_ok:
        	// An existing team is submitted only if its list changed; an unchanged list just
        	// closes the screen.
        	if (teamId != null) {
        		if (memberAdapter.modified)
        			confirmAndInvite();
        		else
        			finish();
        	}
        	else {
            	// Room types get a note once the member count passes their limits: above 4 the
            	// first entry is marked, and above 10 the second as well. Example: 7 members marks
            	// only the first entry, while 12 marks both.
            	int teamMemberCount = memberAdapter.getCount();
	        	CharSequence[] roomTypes = getResources().getTextArray(R.array.team_meet_room_type);
	        	if (teamMemberCount > 4) {
	        		roomTypes[0] = roomTypes[0] + getString(R.string.alert_item_team_meet_member_count_video);
	        		if (teamMemberCount > 10) {
	        			roomTypes[1] = roomTypes[1] + getString(R.string.alert_item_team_meet_member_count_audio);
	        		}
	        	}
	        	// No item is preselected. AddTeamTypeDialogListener handles the pick, and Cancel
	        	// only closes the dialog.
	        	new AlertDialog.Builder(this)
	        		.setTitle(R.string.alert_title_team_meet_room_type)
	        		.setSingleChoiceItems(roomTypes, -1, new AddTeamTypeDialogListener(this))
	        		.setNegativeButton(R.string.cancel, null)
	        		.show();
        	}
            return true;
        }

        // Items not handled above are returned unconsumed.
        return false;
    }

    /**
     * Checks the member count against the room type, then asks for confirmation for an existing
     * team, or for a name for a new one, before submitting. Room type "2" needs PelroNia support
     * and allows at most 4 members; any other type allows up to 10. Example: 6 members pass with
     * type "1" but are stopped by a toast with type "2".
     */
    public final void confirmAndInvite() {
    	if ("2".equals(roomType)) {
			// check whether team meet is supported
			if (!PelroNiaHelper.checkPelroNiaSupport(this))
				return;
			
			if (memberAdapter.getCount() > 4) {
				Toast toast = Toast.makeText(this, getString(R.string.alert_message_team_meet_member_count_video), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		}
		else {
			if (memberAdapter.getCount() > 10) {
				Toast toast = Toast.makeText(this, getString(R.string.alert_message_team_meet_member_count_audio), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		}
    	
    	if (teamId != null) {
    		new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.call_invite)
				.setMessage(R.string.alert_message_team_meet_invite_remove)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitTeamCreate(AddTeamMemberTabHostActivity.this);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		}
		else {
			// force set team name
			final EditText nameInput = new EditText(this);
			nameInput.setHint(R.string.alert_title_team_meet_name_hint);
			// Together with the visible soft-input mode set below, this brings the keyboard up as
			// the dialog opens.
			nameInput.requestFocus();
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The trimmed text replaces teamName before submitting, even when empty.
					teamName = EditTextUtil.getTrimmedText(nameInput);
					submitTeamCreate(AddTeamMemberTabHostActivity.this);
				}
			};
			AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.alert_title_team_meet_name)
				.setView(nameInput)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null)
				.create();
			
			// Converts 10dp to pixels for the current screen, e.g. 15px at density 1.5, and uses
			// it as padding on all four sides of the input.
			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			// Replaces the view set on the builder so the padding can be applied.
			alert.setView(nameInput, padding, padding, padding, padding);
			alert.getWindow().setSoftInputMode(
			        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alert.show();
		}
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tag is the pager index, so a non-numeric tag would throw NumberFormatException. The
        // page changes without animation.
        int searchMode = Integer.parseInt(tabId);
        pager.setCurrentItem(searchMode, false);
    }

    /**
     * Supplies the pages. d returns 3, which must equal the number of tabs.
     */
    public class TeamPagerAdapter extends e0_2 {
        public TeamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int d() {
            return 3;
        }

        @Override
        public Fragment n(int position) {
        	TeamMemberListFragment fragment = new TeamMemberListFragment();
        	// Maps pages 0, 1 and 2 to search modes 1, 2 and 3; any other position falls back to
        	// 1.
        	int searchMode = 1;
        	
        	switch (position) {
	        	case 0:
	        		searchMode = 1;
	        		break;
	            case 1:
	            	searchMode = 2;
	            	break;
	            case 2:
	            	searchMode = 3;
	            	break;
        	}
        	
        	
        	// Every fragment gets the activity's single memberAdapter, so selections from any page
        	// go into the same list. The company id is passed in as authToken.
        	AddTeamMemberTabHostActivity activity = AddTeamMemberTabHostActivity.this;
            fragment.searchMode = searchMode;
            fragment.userAccount = activity.currentUser;
            fragment.authToken = activity.companyId;
            fragment.selectedAdapter = activity.memberAdapter;
            return fragment;
        }
    }

    /**
     * Returns empty zero-size views because TabHost needs content for each tab, while the pager
     * shows the real pages.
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
}

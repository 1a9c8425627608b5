/*
 * Fragment screen for choosing members of a team meeting across three tabs, kept in step with a
 * ViewPager whose pages all share one selected-member adapter. onCreateView must run before
 * onActivityCreated, because the latter uses the views it finds. onActivityCreated reads the
 * arguments, seeds the adapter from a passed list or a team query, and wires the buttons, tabs and
 * pager. The OK button either confirms changes to an existing team or asks for a room type for a
 * new meeting. confirmInvite enforces member limits and collects a name, then startInvite sends
 * the request, whose listener sets resultCode and resultIntent and returns through goBack.
 */
package com.syriza.cmp.freecall.pelronia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.e0_2;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.R;

import app.addressbook.ui.EditTextUtil;
import app.freecall.pelronia.AddMembersToPelroNia;
import app.freecall.pelronia.QueryTeamMembersTask;
import app.pelronia.ui.MemberTabPageListener;
import app.pelronia.ui.MemberTypeDialogListener;
import app.pelronia.ui.PelroNiaHelper;
import parcel.ParcelData;

import java.util.ArrayList;

public class AddTeamMemberTabFragment extends Fragment implements
        TabHost.OnTabChangeListener {
	public View backButton;
	public View okButton;
    public String companyId;
    public String currentUser;
    public String teamId;
    public String teamRoomType;
    public String teamName;
    public String teamCreateName;
    public String conversationId;
    public TeamMemberListFragment.SelectedMemberAdapter memberAdapter;
    public HorizontalScrollView scrollView;
    public ViewPager pager;
    public TabHost tabHost;
    public AddTeamMemberPagerAdapter pagerAdapter;
    public int screenWidth;
    public static final int defaultIndex = 0;
	public int resultCode = 0;
	public Intent resultIntent = null;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;

        // One adapter instance holds the selection; every tab page receives this same object, so
        // choices made on any tab add to one list.
        memberAdapter = new TeamMemberListFragment.SelectedMemberAdapter(getActivity());

        Bundle arguments = getArguments();
        if(arguments != null) {
            currentUser = arguments.getString("CurrentUser");
            companyId = arguments.getString("CompanyId");
            teamId = arguments.getString("team_id");
            teamRoomType = arguments.getString("team_room_type");
            teamName = arguments.getString("team_name");
            teamCreateName = arguments.getString("team_create_name");
            conversationId = arguments.getString("conversation_id");
            // Only a non-empty current user who matches the team creator ignoring case gets
            // forceRemovable; for example, user alice and creator ALICE gives true, while a null
            // or empty user gives false.
            memberAdapter.forceRemovable = currentUser != null && currentUser.length() > 0 && currentUser.equalsIgnoreCase(teamCreateName);
            ArrayList<ParcelData> members = arguments.getParcelableArrayList("members");
            // A list passed in the arguments wins over querying. The server is asked only when no
            // list is passed and a team exists, with a progress indicator, and the callback fills
            // the adapter later. With neither, the adapter starts empty.
            if(members != null) {
                memberAdapter.modified = false;
                memberAdapter.members = members;
                memberAdapter.notifyDataSetChanged();
            } else if(teamId != null) {
                QueryTeamMembersTask task = new QueryTeamMembersTask(getActivity(), teamId, true);
                task.callback = new AddTeamMemberFragmentAgreementCallback(this);
                task.task.showProgress = true;
                task.sendQueryTeamMembersRequest();
            }
        }


        // These listeners need backButton and okButton, which onCreateView must already have
        // found.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
		        // For an existing team, an unchanged selection simply leaves, while a modified one
		        // goes through confirmInvite's checks.
		        if (teamId != null) {
		            if (memberAdapter.modified) {
		                confirmInvite();
		            } else {
		                goBack();
		            }
		        } else {
		            // Labels get warnings appended when the count passes the limits confirmInvite
		            // enforces: above 4 the first item gets the video warning, and above 10 the
		            // second also gets the audio warning. With 11 members both items are flagged,
		            // and with 5 only the first is.
		            int count = memberAdapter.getCount();
		            final CharSequence[] items = getResources().getTextArray(R.array.team_meet_room_type);
		            if (count > 4) {
		            	items[0] = items[0] + getString(R.string.alert_item_team_meet_member_count_video);
		            	if (count > 10) {
		            		items[1] = items[1] + getString(R.string.alert_item_team_meet_member_count_audio);
		            	}
		            }
		            // -1 leaves no item preselected; MemberTypeDialogListener receives this
		            // fragment and handles the choice.
		            new AlertDialog.Builder(getActivity())
		                .setTitle(R.string.alert_title_team_meet_room_type)
		                .setSingleChoiceItems(items, -1, new MemberTypeDialogListener(AddTeamMemberTabFragment.this))
		                .setNegativeButton(R.string.cancel, null)
		                .show();
		        }
            }
        });

        Resources resources = getResources();
        // setup() must be called before addTab when the TabHost is found by id rather than hosted
        // by a TabActivity.
        tabHost.setup();
        AddTeamMemberTabHostActivity.DummyTabContentFactory dummyTabContentFactory = new AddTeamMemberTabHostActivity.DummyTabContentFactory(getActivity());
        pagerAdapter = new AddTeamMemberPagerAdapter(getChildFragmentManager());

        // Tags are the strings 0, 1 and 2, so onTabChanged can parse them straight into pager
        // positions; all tabs share one content factory while the pager shows the pages.
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(resources.getString(R.string.tab_company)).setContent(dummyTabContentFactory));
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(resources.getString(R.string.tab_personal)).setContent(dummyTabContentFactory));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(resources.getString(R.string.tab_partner)).setContent(dummyTabContentFactory));

        pager.setAdapter(pagerAdapter);
        // Tabs and pager are linked both ways: a tab change moves the pager through onTabChanged,
        // and the page listener is given this fragment.
        pager.setOnPageChangeListener(new MemberTabPageListener(AddTeamMemberTabFragment.this));
        tabHost.setOnTabChangedListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.activity_add_chatmember_tabhost, viewGroup, false);

        View actionBar = view.findViewById(R.id.action_bar);

        actionBar.setVisibility(View.VISIBLE);

        backButton = view.findViewById(R.id.action_back);
        okButton = view.findViewById(R.id.action_ok);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // A limit of two offscreen pages keeps all three tab pages alive at once.
        pager.setOffscreenPageLimit(2);
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        return view;
    }

    /**
     * Checks the selection against the room type before inviting. Room type "2" must pass the
     * PelroNia support check and allow at most 4 members, and any other type allows at most 10.
     * Over the limit, a centered long toast is shown and nothing is sent. After that, an existing
     * team gets a confirmation dialog, while a new meeting gets a name prompt whose trimmed text
     * becomes teamName before startInvite runs.
     */
    public final void confirmInvite() {
        // Room type "2" is a video meeting
        if("2".equals(teamRoomType)){
	        if(!PelroNiaHelper.checkPelroNiaSupport(getActivity())){
	            return;
	        }
	        if(memberAdapter.getCount() > 4) {
	            String message = getString(R.string.alert_message_team_meet_member_count_video);
	            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
	            return;
	        }
        } else {
        	if (memberAdapter.getCount() > 10) {
        		String message = getString(R.string.alert_message_team_meet_member_count_audio);
	            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
	            return;
        	}
        }

        if (teamId != null)
        {
        	new AlertDialog.Builder(getActivity())
        	.setIconAttribute(android.R.attr.alertDialogIcon)
            .setTitle(R.string.call_invite)
            .setMessage(R.string.alert_message_team_meet_invite_remove)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	startInvite(AddTeamMemberTabFragment.this);
                } })
            .setNegativeButton(R.string.cancel, null)
            .show();
        }
        else
        {
      		// The input is declared final so the OK listener can read what the user typed when the
      		// button is pressed.
      		final EditText nameInput = new EditText(getActivity());
      		nameInput.setHint(R.string.alert_title_team_meet_name_hint);
      		nameInput.requestFocus();
            
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
      			@Override
      			public void onClick(DialogInterface dialog, int item)
      			{
      				teamName = EditTextUtil.getTrimmedText(nameInput);
      				startInvite(AddTeamMemberTabFragment.this);
      			}
    		};
      		
    		AlertDialog dialog = new AlertDialog.Builder(getActivity())
    				.setTitle(R.string.alert_title_team_meet_name)
    				.setView(nameInput)
    				.setPositiveButton(R.string.ok, listener)
    				.setNegativeButton(R.string.cancel, null)
    				.create();
    		// Converts 10 dp to pixels for the current density, for example 20 px at density 2.0,
    		// and pads the input on all four sides.
    		int pad =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    		dialog.setView(nameInput, pad, pad, pad, pad);
    		// Requests the soft keyboard when the dialog opens, so the name can be typed at once.
    		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    		dialog.show();
        }
    }

	/**
	 * Static so dialog listeners can call it with the fragment. It sends the fragment's current
	 * fields, including the adapter's live member list, and AddTeamMemberFragmentInviteListener
	 * receives the response.
	 */
	public static void startInvite(AddTeamMemberTabFragment activity) {
		AddMembersToPelroNia task = new AddMembersToPelroNia(activity.getActivity(), activity.companyId, activity.currentUser, activity.teamId, activity.teamName,
		        activity.teamRoomType, activity.conversationId, activity.memberAdapter.members, true);
		task.callback = new AddTeamMemberFragmentInviteListener(activity);
		task.sendAddMembersRequest();
	}

	@Override
	public void onTabChanged(String s) {
        // Tags are numeric by construction; passing false switches the page without animation.
        int position = Integer.parseInt(s);
        pager.setCurrentItem(position, false);
    }

    public final void goBack() {
    	// getActivity returns null once the fragment is detached, so back is pressed only while
    	// the fragment is attached.
    	ComponentActivity activity = getActivity();
    	if (activity != null) {
    		activity.onBackPressed();
    	}
    }

    /**
     * Builds the three member-list pages, each wired to the fragment's shared selected-member
     * adapter.
     */
    public class AddTeamMemberPagerAdapter extends e0_2 {

        public AddTeamMemberPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment n(int i) {
            TeamMemberListFragment tab = new TeamMemberListFragment();
            // Tabs 0, 1 and 2 use search modes 1, 2 and 3
            int searchMode = i == 1 ? 2 : i == 2 ? 3 : 1;
            tab.searchMode = searchMode;
            tab.userAccount = currentUser;
            // The tab's authToken field receives companyId, not a token from elsewhere.
            tab.authToken = companyId;
            tab.selectedAdapter = memberAdapter;
            return tab;
        }

        @Override
        public int d() {
            // Fixed at three to match the three tabs added in onActivityCreated.
            return 3;
        }
    }
}

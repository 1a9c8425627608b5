/*
 * Shows call history as two swipeable pages, all calls and missed calls, kept in step with a
 * two-tab TabHost, plus a notice bar for SIP registration and permission problems. onCreate reads
 * the user and company from the arguments and builds the adapter, which hands them to each page.
 * onCreateView wires tab changes to the pager, while HistoryPageListener maps page swipes back to
 * tabs. onResume rechecks call, record-audio and push permissions and redraws the bar from the
 * stored registration state. The connect button resets that state and schedules a
 * RegistrationRefreshTask one second later.
 */
package app.addressbook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.e0_2;
import androidx.viewpager.widget.ViewPager;

import app.ralrivio.IncomingCallHandler;
import app.notification.PushSetting;
import app.ui.AnalyticsLogger;
import app.ui.PermissionUtils;

import com.syriza.cmp.freecall.FreeCallEnvErrorContentActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;

public class CallHistoryFragment extends Fragment implements TabHost.OnTabChangeListener {

	public static final int DEFAULT_INDEX = 0;
	public String currentUser;
	public String companyId;
	public RegistrationState registrationState;

	public HistoryPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public TabHost tabHost;
	public HorizontalScrollView tabScrollView;

	public View noticeBar;
	public TextView errorTextView;
	public View nextButton, connectButton;

	public boolean hasCallPermission;
	public boolean hasRecordPermission;
	public boolean allowPush;

	/**
	 * The state is stored before the null check, so a call made before the view exists is not lost
	 * and onResume can draw it later. The bar has four outcomes. Ok with all three checks granted
	 * hides it. Ok with any check missing offers the next button to the error screen. Null or
	 * Progress shows the connecting text with no buttons. Any other state offers the connect
	 * button. The buttons and text view are assumed set whenever noticeBar is, since onCreateView
	 * finds them together.
	 */
	public void updateConnectionState(RegistrationState state) {
		registrationState = state;
		if (noticeBar != null) {
			if (RegistrationState.Ok == state) {
				if (hasCallPermission && hasRecordPermission && allowPush) {
					noticeBar.setVisibility(View.GONE);
				} else {
					connectButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.VISIBLE);
					errorTextView.setText(R.string.error_env_function);
					noticeBar.setVisibility(View.VISIBLE);
				}
			} else {
				if (null == state || RegistrationState.Progress == state) {
					connectButton.setVisibility(View.GONE);
					errorTextView.setText(R.string.error_sip_connecting);
					noticeBar.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.GONE);
				} else {
					connectButton.setVisibility(View.VISIBLE);
					errorTextView.setText(R.string.error_sip_connection);
					noticeBar.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsLogger.logOpenView(getActivity(), currentUser, "History");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the error screen opened by the next button. Its result needs no handling
		// because onResume re-reads the permissions when the fragment comes back.
		switch (requestCode) {
			case 0:
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must be present or this throws. A missing key leaves the field
		// null, and that null is passed on to both pages.
		currentUser = this.getArguments().getString("CurrentUser");
		companyId = this.getArguments().getString("CompanyId");
		pagerAdapter = new HistoryPagerAdapter(this.getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_freecallhistory_tabhost, container, false);

		tabScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(2);

		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);

		Resources resources = getResources();
		// TabHost requires a content view for each tab, but the real content lives in the pager,
		// so each tab gets an empty placeholder.
		EmptyTabContentFactory contentFactory = new EmptyTabContentFactory(getActivity());
		tabHost.setup();
		// The tags "0" and "1" are parsed back into page indexes in onTabChanged, so they must
		// stay numeric and follow the adapter's order, where index 1 is the missed-call list.
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(resources.getString(R.string.tab_all_call)).setContent(contentFactory));
		tabHost.addTab(tabHost.newTabSpec("1").setIndicator(resources.getString(R.string.tab_missed_call)).setContent(contentFactory));

		viewPager.setAdapter(pagerAdapter);
		// Swipes are reported back to the tab strip through this listener, and tab taps reach the
		// pager through onTabChanged.
		viewPager.setOnPageChangeListener(new HistoryPageListener(this));

		tabHost.setOnTabChangedListener(this);

		noticeBar = view.findViewById(R.id.noticeBar);
		errorTextView = (TextView) view.findViewById(R.id.errorTextView);
		nextButton = view.findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent errorIntent = new Intent(CallHistoryFragment.this.getActivity(), FreeCallEnvErrorContentActivity.class);
				errorIntent.putExtra("havePermission_CallPhone", hasCallPermission);
				errorIntent.putExtra("havePermission_RecordAudio", hasRecordPermission);
				errorIntent.putExtra("allowPush", allowPush);
				CallHistoryFragment.this.startActivityForResult(errorIntent, 0);
			}
		});
		connectButton = view.findViewById(R.id.btn_connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no core there is nothing to re-register, so the click does nothing.
				Core core = LinphoneManager.getCore();
				if (null != core) {
					if (MainActivity.isRunning()) {
						// The service's stored state is cleared and the bar switches to the
						// connecting view. After 1000 ms the task either asks the core to
						// re-register or reports None.
						MainActivity.instance.sipService.registrationState = null;
					}
					CallHistoryFragment.this.updateConnectionState(null);
					noticeBar.postDelayed(new RegistrationRefreshTask(CallHistoryFragment.this), 1000);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (MainActivity.isRunning()) {
			IncomingCallHandler.logMissedCalls(MainActivity.instance, null);
		}

		hasCallPermission = PermissionUtils.isPermissionGranted(getContext(), Manifest.permission.CALL_PHONE);
		hasRecordPermission = PermissionUtils.isPermissionGranted(getContext(), Manifest.permission.RECORD_AUDIO);
		allowPush = new PushSetting(getContext()).isEnabled();

		// The stored state is redrawn because the permission and push results may have changed
		// while the fragment was paused.
		updateConnectionState(registrationState);
	}

	@Override
	public void onTabChanged(String tabId) {
		// A tag of "1" selects page 1 without a smooth scroll. A non-numeric tag would throw here.
		int tabIndex = Integer.parseInt(tabId);
		viewPager.setCurrentItem(tabIndex, false);
	}

	public class HistoryPagerAdapter extends e0_2 {
		/**
		 * Holds one slot per page. Each slot is filled on first request and reused afterwards.
		 */
		public Fragment[] fragmentCache = new Fragment[2];

		public HistoryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int d() {
			return 2;
		}

		@Override
		public Fragment n(int index) {
			// Index 0 builds the all-calls list and index 1 sets isMissedCall. An index outside
			// 0..1 throws because the cache has two slots. currentUser and companyId are read when
			// the page is first built, which is after onCreate has set them.
			Fragment fragment = fragmentCache[index];
			if (null == fragment) {
				fragment = new AddressBookFragment();
				Bundle args = new Bundle();
				args.putBoolean("isMissedCall", 1 == index);
				args.putString("CurrentUser", currentUser);
				args.putString("CompanyId", companyId);
				fragment.setArguments(args);
				fragmentCache[index] = fragment;
			}
			return fragment;
		}
	}

	public static class EmptyTabContentFactory implements TabHost.TabContentFactory {

		public final Context context;

		public EmptyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			// A zero-size placeholder, so the TabHost's own content area takes no visible space.
			View view = new View(this.context);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}
}

/*
 * Dial pad screen that keeps a number and an optional prefix (label, prefix number and dial type)
 * in an AddressText and mirrors them into four push preference keys, so onActivityCreated can
 * restore what was last shown. Prefix rules come from a cached JSON string in a phone-rule
 * preference file and are drawn as a row of header buttons. On the first view the company rules
 * are also requested from the server, with a loading indicator only when no cache exists. A header
 * button, a rule from the rule activity or a contact number each updates the field, the
 * description and the saved state together. The views are assigned in onCreateView, so other
 * methods rely on it having run first.
 */
package app.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.FreeCallPhoneRuleActivity;
import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.linphone.call.views.CallButton;
import org.linphone.dialer.views.AddressAware;
import org.linphone.dialer.views.AddressText;
import org.linphone.dialer.views.EraseButton;

import app.addressbook.ui.EditTextUtil;
import app.model.AccountInfo;
import app.model.CompanySide;
import app.data.DialPadRule;
import app.push2.PushPreferences;
import app.ui.AnalyticsLogger;
import app.ui.PermissionUtils;
import freecall.api.DialPadRuleRequest;

public class DialerFragment extends Fragment {
	/**
	 * Request code for the rule activity started from the options menu and matched in
	 * onActivityResult; the static block sets it to 0.
	 */
	public static final int REQUEST_CODE;
	/**
	 * Both are read from the fragment arguments in onCreate. companyId is sent with the rule query
	 * and passed to the rule activity.
	 */
	public String currentUser, companyId;
	public AddressText addressText;
	public CallButton callButton;
	public LinearLayout headerContainer;
	public TextView siteDescription;
	public boolean destroyed;
	/**
	 * Guards queryCompanyInfo so that only the first onViewCreated of this instance sends the rule
	 * query.
	 */
	public boolean firstLoad = true;
	/**
	 * Shared by every header button and created lazily once, so redrawing the buttons reuses the
	 * same listener.
	 */
	public View.OnClickListener headerButtonClickListener;

	/**
	 * Puts a number chosen elsewhere into the field under the given prefix label. A null or empty
	 * number clears the field, the description and the saved state instead.
	 */
	public final void applyNumber(String prefixText, String text) {

		if (text == null || text.length() == 0) {
			//清空
			addressText.clearPreFixTextNumber();
			addressText.setText("");
			siteDescription.setText("");
			saveDialerState("", "", "", "");
			return;
		}

		// Any character other than whitespace, digits, parentheses, plus or minus rejects the
		// number. The user gets an editable copy in a dialog, and OK runs applyNumber again on the
		// trimmed edit, so the check repeats until the text passes or is cancelled. For example,
		// 03-1234 passes and 03-12a4 does not.
		if (text.matches(".*[^\\s\\d()+-].*")) {

			final EditText editText = new EditText(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			editText.setLayoutParams(lp);
			editText.setText(text);
			editText.setSelection(text.length());

			new AlertDialog.Builder(getContext())
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.error_call_number)
					.setMessage(R.string.alert_message_error_call_number)
					.setView(editText)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String s = EditTextUtil.getTrimmedText(editText);
							// 再次尝试输入
							applyNumber(prefixText, s);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();

		} else {
			// Whitespace, parentheses and hyphens are stripped before display and saving, so (03)
			// 1234-5678 becomes 0312345678; plus signs stay. The saved prefix number and dial type
			// are empty here.
			text = text.replaceAll("[\\s()-]", "");
			addressText.setTextWithPreFixTextAndNumber(text, prefixText, null, true, null);
			siteDescription.setText(prefixText);
			saveDialerState(text, prefixText, "", "");
		}
	}

	/**
	 * Clears the activated state of every header button except the given one; null clears all of
	 * them.
	 */
	public final void deactivateOtherButtons(View except) {
		int len = headerContainer.getChildCount();
		if (except != null) {
			for (int i = 0; i < len; i++) {
				View v = headerContainer.getChildAt(i);
				if (v != except) {
					v.setActivated(false);
				}
			}
		} else {
            len = headerContainer.getChildCount();
            for(int i = 0; i < len; ++i) {
                headerContainer.getChildAt(i).setActivated(false);
            }
        }
	}

	/**
	 * Activates the first header button whose tagged rule has the same dial type and prefix number
	 * and whose label ends prefixText. A null or empty argument does nothing. The suffix test
	 * works because a header click saves prefixText as an optional type label, a hyphen and the
	 * rule label. Other buttons are not cleared here; callers do that first.
	 */
	public final void highlightMatchingButton(String prefixText, String prefixNumber,
			String dialType) {
		if (prefixText == null || prefixText.length() <= 0) {
			return;
		}
		if (prefixNumber == null || prefixNumber.length() <= 0) {
			return;
		}
		if (dialType == null || dialType.length() <= 0) {
			return;
		}

		int len = headerContainer.getChildCount();
		for (int i = 0; i < len; i++) {
			View v = headerContainer.getChildAt(i);
			// showPhoneRules sets each tag to a PhoneRuleEntry; untagged children are skipped.
			DialPadRule.PhoneRuleEntry entry = (DialPadRule.PhoneRuleEntry) v
					.getTag();
			if (entry != null) {
				if (entry.type == null || !entry.type.equals(dialType)) {
					continue;
				}
				if (entry.prefixNumber == null || !entry.prefixNumber.equals(prefixNumber)) {
					continue;
				}
				if (prefixText.endsWith(entry.label)) {
					v.setActivated(true);
					break;
				}
			}
		}
	}

	/**
	 * Hides the call button and shows a notice when VoIP is off for the account. Then it restores
	 * the last saved number and prefix into the field and highlights the matching header button.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AccountInfo accountInfo = CallHelper.getVoipSettings(getContext());
		if (accountInfo != null) {
			if (!(accountInfo.useVoip)) {
				callButton.setVisibility(View.GONE);

				new AlertDialog.Builder(getContext())
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(" ")
						.setMessage(R.string.freecalll_call_no_authorized)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		}
		String text = null, prefixText = null, prefixNumber = null, dialtype = null;
		PushPreferences userPrefs = new PushPreferences(getContext());

		text = userPrefs.preferences.getString("sd_pr_text", "");
		prefixText = userPrefs.preferences.getString("sd_pr_prefix_text", "");
		prefixNumber = userPrefs.preferences.getString("sd_pr_prefix_number", "");
		dialtype = userPrefs.preferences.getString("sd_pr_dialtype", "");

		addressText.setTextWithPreFixTextAndNumber(text, prefixText, prefixNumber, false,
				dialtype);
		siteDescription.setText(prefixText);

		// Header buttons from cached rules already exist at this point, because onViewCreated drew
		// them earlier in the lifecycle. With no cache or empty saved values, nothing is
		// highlighted.
		highlightMatchingButton(prefixText, prefixNumber, dialtype);

		// Local Log
		AnalyticsLogger.logOpenView(getActivity(), currentUser, "Dialer");
	}

	/**
	 * Takes the result of the rule activity. Only RESULT_OK with data is applied, and every
	 * highlight is cleared first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (Activity.RESULT_OK != resultCode) {
				return;
			}

			if (data == null) {
				return;
			}

			boolean fromContacts = data.getBooleanExtra("FromContacts", false);

			String dialType = data.getStringExtra("Type");
			String pt = data.getStringExtra("PrefixText");
			String pn = data.getStringExtra("PrefixNumber");
			String text = data.getStringExtra("Text");

			deactivateOtherButtons(null);

			// A contact number goes through applyNumber for validation and cleanup. A rule choice
			// is shown as given, saved with a null dial type stored as empty, and its button
			// highlighted again.
			if (fromContacts) {
				applyNumber(pt, text);
			} else {
				addressText.setTextWithPreFixTextAndNumber(text, pt, pn, false, dialType);
				siteDescription.setText(pt);
				saveDialerState(text, pt, pn, (dialType == null ? "" : dialType));
				highlightMatchingButton(pt, pn, dialType);
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The fragment must be created with an arguments bundle holding CurrentUser and CompanyId;
		// a null bundle would throw here.
		Bundle args = getArguments();
		currentUser = args.getString("CurrentUser");
		companyId = args.getString("CompanyId");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The dial-rule menu is inflated only when CallHelper reports at least one prefix rule;
		// otherwise the menu is emptied.
		ArrayList<CompanySide> prefixList = CallHelper.getPrefixRules(getContext());
		if (prefixList != null && prefixList.size() > 0) {
			inflater.inflate(R.menu.activity_freecalldialer, menu);
		} else {
			menu.clear();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialer, container, false);

		addressText = v.findViewById(R.id.address);
		// The field is disabled, so its text changes only through the widgets wired to it below
		// and the methods of this fragment.
		addressText.setEnabled(false);
		addressText.setBackgroundResource(0);
		// Saving is off so the system does not restore the text; onActivityCreated restores it
		// from preferences instead.
		addressText.setSaveEnabled(false);

		EraseButton eraseButton = v.findViewById(R.id.erase);
		eraseButton.setAddressWidget(addressText);
		// Erasing everything also drops the prefix, the description, the highlight and the saved
		// state, the same as applyNumber with an empty number.
		eraseButton.setEraseAllListener(new EraseButton.EraseAllListener() {
			//全部删除时
			@Override
			public void OnAllErased() {
				addressText.clearPreFixTextNumber();
				siteDescription.setText("");
				deactivateOtherButtons(null);
				saveDialerState("", "", "", "");
			}
		});

		callButton = v.findViewById(R.id.call);
		callButton.setAddressWidget(addressText);
		// Clicks pass through DialerCallClickListener's permission check before reaching
		// CallButton's own onClick.
		callButton.setOnClickListener(new DialerCallClickListener(this));
		callButton.setCurrentUser(currentUser);

		View numpad = v.findViewById(R.id.numpad);
		if (numpad != null) {
			((AddressAware) numpad).setAddressWidget(addressText);
		}

		headerContainer = (LinearLayout) v.findViewById(R.id.headerBtnContainer);

		siteDescription = (TextView) v.findViewById(R.id.siteDescription);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	/**
	 * Opens the rule activity with the user, the company and, when VoIP settings exist, the plant.
	 * Its result returns to onActivityResult under REQUEST_CODE.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_dial_rule) {
			AccountInfo accountInfo = CallHelper.getVoipSettings(this.getContext());

			Intent intent = new Intent(this.getContext(), FreeCallPhoneRuleActivity.class);
			intent.putExtra("CurrentUser", this.currentUser);
			intent.putExtra("CompanyId", this.companyId);
			if (accountInfo != null) {
				intent.putExtra("Plant", accountInfo.plant);
			}
			startActivityForResult(intent, REQUEST_CODE);

			// Local Log
			AnalyticsLogger.logOpenView(getContext(), this.currentUser, "DialRule");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// For request code 180, the call click is replayed on the call button once every
		// permission is granted; otherwise a short toast reports the missing phone permission.
		if (requestCode == 180) {
			if (PermissionUtils.allGranted(grantResults)) {
				callButton.onClick(callButton);
			} else {
				Toast.makeText(this.getContext(),
						R.string.alert_no_permission_phone, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Draws header buttons from the cached rule JSON when it is present, and on first load
	 * refreshes the rules from the server. The loading indicator appears only when there is no
	 * cache to show meanwhile.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 查询规则
		DialPadRule dialPadRule = null;
		SharedPreferences sp = this.getContext().getSharedPreferences("com.syriza.cmp.freecall.preference.phonerule",
				Activity.MODE_PRIVATE);
		String jc = sp.getString("phonerule_dialpad", null);
		if (jc != null) {
			dialPadRule = new DialPadRule(jc);
		}

		// 输入规则按钮
		if (dialPadRule != null) {
			showPhoneRules(dialPadRule);
			if (this.firstLoad) {
				this.firstLoad = false;
				queryCompanyInfo(false);
			}
		} else {
			if (this.firstLoad) {
				this.firstLoad = false;
				queryCompanyInfo(true);
			}
		}
	}

	public final void queryCompanyInfo(boolean showLoading) {
		// 查询公司信息
		DialPadRuleRequest request = new DialPadRuleRequest(getContext(), this.companyId,
				showLoading);
		// The request stores the rules and shows them here through PhoneRuleCallback; a failure
		// sets firstLoad again so the next view asks once more.
		request.listener = new PhoneRuleCallback(this);

		// The company id is the only parameter, sent under QueryerCompanyID with the loading-data
		// text as the request message.
		ArrayList<Pair<String, String>> pairs = new ArrayList<>();
		pairs.add(new Pair<>("QueryerCompanyID", request.companyId));

		request.sendJsonRequest(pairs, request.context.getResources().getString(
				R.string.loading_data), null);
	}

	/**
	 * Rebuilds the header row from the rule entries. Each entry becomes an equal-width button: a
	 * centered label with a type icon inside a background container, tagged with its entry. With
	 * no entries, the row is hidden.
	 */
	public final void showPhoneRules(DialPadRule rules) {
		ArrayList<DialPadRule.PhoneRuleEntry> entries = rules.entries;
		if (entries == null || entries.size() == 0) {
			headerContainer.setVisibility(View.GONE);
			return;
		}

		Context context = getContext();

		// Old buttons are removed first, so repeated calls replace the row rather than append to
		// it.
		headerContainer.removeAllViews();

		if (headerButtonClickListener == null) {
			headerButtonClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click sets only the prefix and saves an empty number text together with
					// the rule's label, prefix number and type.
					v.setActivated(true);
					deactivateOtherButtons(v);

					DialPadRule.PhoneRuleEntry entry = (DialPadRule.PhoneRuleEntry) v.getTag();
					Context context = v.getContext();

					String prefixText = "";
					// Types 1, 2 and 3 get a localized type label joined to the entry label by a
					// hyphen; any other type uses the label alone.
					if ("1".equals(entry.type)) {
						prefixText = context.getString(R.string.app_name_freecall);
					} else if ("2".equals(entry.type)) {
						prefixText = context.getString(R.string.call_extnumber);
					} else if ("3".equals(entry.type)) {
						prefixText = context.getString(R.string.call_MVPN);
					}

					String text;
					if (prefixText.length() > 0) {
						text = (new StringBuilder()).append(prefixText).append("-").append(entry.label).toString();
					} else  {
						text = entry.label;
					}

					addressText.setPreFixTextAndNumber(text, entry.prefixNumber, false,
							entry.type);
					siteDescription.setText(text);

					saveDialerState("", text, entry.prefixNumber, entry.type);
				}
			};
		}

		DisplayMetrics dm = getResources()
				.getDisplayMetrics();
		// Sizes are given in dp and converted to pixels: 4 dp icon padding, 29 dp height and 5 dp
		// end margin. At density 2.0 these are 8, 58 and 10 px.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm);
		int viewHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 29, dm);
		int marginEnd = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm);

		for (DialPadRule.PhoneRuleEntry entry : entries) {
			TextView btn = new TextView(context);
			btn.setTextSize(13);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				btn.setTextColor(context.getColorStateList(R.color.header_button_color_state));
			} else {
				btn.setTextColor(context.getResources()
						.getColorStateList(R.color.header_button_color_state));
			}
			btn.setCompoundDrawablePadding(padding);
			btn.setText(entry.label);

			int iconId = 0;
			if ("1".equals(entry.type)) {
				iconId = R.drawable.header_button_qcall;
			} else if ("2".equals(entry.type)) {
				iconId = R.drawable.header_button_extension;
			} else if ("3".equals(entry.type)) {
				iconId = R.drawable.header_button_mvpn;
			}
			// Other types keep iconId 0, which draws no icon.
			btn.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);

			RelativeLayout r = new RelativeLayout(context);
			r.setBackgroundResource(R.drawable.bg_header_button);

			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			r.addView(btn, rParams);

			// Zero width with weight 1 splits the row equally among the buttons.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, viewHeight, 1);
			params.setMarginEnd(marginEnd);

			headerContainer.addView(r, params);

			// The click listener and highlightMatchingButton read this tag back.
			r.setTag(entry);
			r.setOnClickListener(headerButtonClickListener);
		}

		headerContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes all four keys in one synchronous commit; onActivityCreated reads them back with empty
	 * defaults.
	 */
	public final void saveDialerState(String text, String prefixText, String prefixNumber,
			String dialType) {
		PushPreferences userPrefs = new PushPreferences(getContext());
		SharedPreferences.Editor editor = userPrefs.preferences.edit();
		editor.putString("sd_pr_text", text);
		editor.putString("sd_pr_prefix_text", prefixText);
		editor.putString("sd_pr_prefix_number", prefixNumber);
		editor.putString("sd_pr_dialtype", dialType);
		editor.commit();
	}

	static {
		REQUEST_CODE = 0;
	}

	/** DialPadRuleRequest's listener: the dialer the fetched rules are shown on. */
	public static class PhoneRuleCallback implements DialPadRuleRequest.DialPadRuleListener {
		public final DialerFragment fragment;

		public PhoneRuleCallback(DialerFragment fragment) {
			this.fragment = fragment;
		}
	}
}

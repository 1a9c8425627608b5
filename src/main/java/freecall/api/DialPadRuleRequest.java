/*
 * Asks the FreeCall API for the dial-pad phone rule and, when the reply's code is "0", saves its
 * data string to preferences and redraws the rule on the dialer screen. The listener field has an
 * empty interface type, but onResponse casts it to DialerFragment.PhoneRuleCallback, so only that
 * type may be assigned.
 */
package freecall.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import app.addressbook.DialerFragment;
import app.addressbook.DialerFragment.PhoneRuleCallback;
import app.data.DialPadRule;

import org.json.JSONObject;

public class DialPadRuleRequest extends FreeCallBaseRequest {

	public interface DialPadRuleListener {
	}
	
	public Context callerContext;
	public String companyId;
	public DialPadRuleListener listener;

	public DialPadRuleRequest(Context context, String companyId, boolean grayLoading) {
		super(context, getFreeCallApiUrl(context), "FreeCall/QueryPhoneRuleForDialPad", grayLoading);
		callerContext = context;
		this.companyId = companyId;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> result) {
		if(listener != null) {
			String ruleStr = null;
			// A null result, non-200 status, bad JSON or a missing code, message or data key all
			// leave ruleStr null.
			if(result != null && result.first == 200) { // HttpStatus.SC_OK
				try {
					String jsonStr = result.second;
					JSONObject jsonObj = new JSONObject(jsonStr);
					String responseCode = jsonObj.getString("code");
					String responseMsg = jsonObj.getString("message");
					String dataJsonStr = jsonObj.getString("data");
					if("0".equals(responseCode)) {
						ruleStr = dataJsonStr;
					} else {
						Log.v("API_QueryPhoneRuleForDialPad", responseMsg);
					}
				} catch(Exception e) { }
			}
			// stores the rule and shows it on the dial pad
			PhoneRuleCallback c = (PhoneRuleCallback)listener;
			Context context = callerContext;
			if(ruleStr != null) {
				// Same preference file as PhoneRuleHelpRequest, but a separate key, so the two
				// rules do not overwrite each other.
				SharedPreferences settings = context.getSharedPreferences("com.syriza.cmp.freecall.preference.phonerule", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("phonerule_dialpad", ruleStr);
				// commit writes synchronously, so the rule is stored before the fragment reads it.
				editor.commit();
				DialerFragment f = c.fragment;
				// The rule is saved even after the fragment is destroyed; only the screen update
				// is skipped.
				if(!f.destroyed) {
					DialPadRule rule = new DialPadRule(ruleStr);
					f.showPhoneRules(rule);
					// Highlighting runs after the rules are shown, matched against the prefix
					// currently typed in the address field.
					f.highlightMatchingButton(f.addressText.getPreFixText(), f.addressText.getPreFixNumber(), f.addressText.getDialType());
				}
			} else {
				DialerFragment f = c.fragment;
				// On any failure only firstLoad is set, whether or not the fragment is destroyed.
				f.firstLoad = true;
			}
		}
	}
}

/*
 * Fetches phone rule help from the FreeCall API's V4 action and, when the reply's code is "0",
 * stores the data string under "phonerule" in the shared phone rule preferences and shows the
 * parsed rules in FreeCallPhoneRuleActivity's list. The listener must be a PhoneRuleHelpCallback,
 * as onResponse casts it. A failed reply changes neither preferences nor the list.
 */
package freecall.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.FreeCallPhoneRuleActivity.PhoneRuleAdapter;
import com.syriza.cmp.freecall.FreeCallPhoneRuleActivity.PhoneRuleHelpCallback;

import phonerule.PhoneRuleList;

import org.json.JSONObject;

public class PhoneRuleHelpRequest extends FreeCallBaseRequest {

	public interface PhoneRuleHelpListener {
	}
	
	public Context callerContext;
	public String companyId, helpCode, helpType;
	public PhoneRuleHelpListener listener;

	public PhoneRuleHelpRequest(Context context, String companyId, String helpCode, String helpType, boolean grayLoading) {
		super(context, getFreeCallApiUrl(context), "FreeCall/QueryPhoneRuleHelp_V4", grayLoading);
		callerContext = context;
		this.companyId = companyId;
		this.helpCode = helpCode;
		this.helpType = helpType;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> result) {
		if(listener != null) {
			String ruleStr = null;
			if(result != null && result.first == 200) { // HttpStatus.SC_OK
				try {
					String jsonStr = result.second;
					JSONObject jsonObj = new JSONObject(jsonStr);
					String responseCode = jsonObj.getString("code");
					String responseMsg = jsonObj.getString("message");
					String dataJsonStr = jsonObj.getString("data");
					// Any code other than "0" is logged and leaves ruleStr null, the same as a
					// network or parse failure.
					if("0".equals(responseCode)) {
						ruleStr = dataJsonStr;
					} else {
						Log.v("API_QueryPhoneRuleHelp3", responseMsg);
					}
				} catch(Exception e) { }
			}
			// stores the rule and either replaces the list adapter or refreshes its items
			PhoneRuleHelpCallback c = (PhoneRuleHelpCallback)listener;
			Context context = callerContext;
			String rule = ruleStr;
			if(rule != null) {
				SharedPreferences settings = context.getSharedPreferences("com.syriza.cmp.freecall.preference.phonerule", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("phonerule", rule);
				editor.commit();
				// The rule is stored even when the activity is destroyed; only the list update is
				// skipped.
				if(!c.activity.destroyed) {
					// replaceAdapter chooses between installing a new adapter and refilling the
					// current one.
					if(c.replaceAdapter)
						c.activity.setListAdapter(c.activity.new PhoneRuleAdapter(context, PhoneRuleList.parse(context, rule)));
					else {
						// This path needs the activity's current adapter to be a PhoneRuleAdapter,
						// or the cast fails.
						PhoneRuleAdapter adapter = (PhoneRuleAdapter)c.activity.getListAdapter();
						PhoneRuleList list = PhoneRuleList.parse(context, rule);
						adapter.items = list.rules;
						// Items are swapped in place, so the adapter must be told to redraw.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

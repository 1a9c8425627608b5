/*
 * Looks up a person by extension number on the FreeCall API, parses the first record into a
 * ContactRecord and uses it to complete an incoming-call handler's missing receiver company and
 * account. The listener must be an IncomingCallHandler.SessionListener, as onResponse casts it.
 * The handler is updated and reportCallRecord called only when the main activity is in the
 * foreground, the record allows VoIP, the extension equals the handler's original dial number, the
 * handler lacks a company or receiver id, and the record gives both.
 */
package freecall.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ralrivio.IncomingCallHandler;
import app.ralrivio.IncomingCallHandler.SessionListener;
import app.model.ContactRecord;

public class PersonByExtNumberRequest extends FreeCallBaseRequest {

	public interface PersonListener {
	}
	
	public Context callerContext;
	public String companyId, extNumber;
	public Bundle extraBundle;
	public PersonListener listener;

	public PersonByExtNumberRequest(Context context, String companyId, String extNumber, Bundle extraBundle, boolean grayLoading) {
		super(context, getFreeCallApiUrl(context), "FreeCall/QueryPersonByExtNumber", grayLoading);
		callerContext = context;
		this.companyId = companyId;
		this.extNumber = extNumber;
		this.extraBundle = extraBundle;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> result) {
		if(listener != null) {
			ContactRecord info = null;
			if(result != null && result.first == 200) { // HttpStatus.SC_OK
				try {
					String jsonStr = result.second;
					JSONObject jsonObj = new JSONObject(jsonStr);
					String responseCode = jsonObj.getString("code");
					String responseMsg = jsonObj.getString("message");
					String dataJsonStr = jsonObj.getString("data");
					// An empty data string gives a null array; with code "0" the length check then
					// throws, the empty catch swallows it and info stays null.
					JSONArray dataArray = dataJsonStr != null && dataJsonStr.length() > 0 ? new JSONArray(dataJsonStr) : null;
					if("0".equals(responseCode)) {
						// Only the first array element is used; an empty array leaves info null.
						if(dataArray.length() > 0) {
							JSONObject dataObj = dataArray.getJSONObject(0);
							info = new ContactRecord();
							// Flags are true only for the exact string "1"; a missing key throws
							// after info exists, leaving a partly filled record.
							info.canUseVoip = "1".equals(dataObj.getString("CanUseVOIP"));
							info.accountId = dataObj.getString("AccountID");
							info.canReceiveExtFree = "1".equals(dataObj.getString("CanReceiveExtFree"));
							info.freeCallAccount = dataObj.getString("FreeCallAccount");
							info.companyId = dataObj.getString("CompanyID");
							info.companyPbxCode = dataObj.getString("CompanyPBXCode");
							info.registeredApp = "1".equals(dataObj.getString("IsRegisterApp"));
							info.effectiveAccount = "1".equals(dataObj.getString("IsEffectiveAccount"));
						}
					} else {
						Log.v("API_QueryPersonByExtNumber", responseMsg);
					}
				} catch(Exception e) { }
			}
			// fills in the handler's missing company and account for the same extension, then continues the call
			SessionListener c = (SessionListener)listener;
			String number = extNumber;
			Bundle bundle = extraBundle;
			IncomingCallHandler handler = c.handler;
			if(MainActivity.isInForeground() && info != null && info.canUseVoip && number != null && number.equals(handler.originalDialNumber)
					&& (TextUtils.isEmpty(handler.receiverCompanyId) || TextUtils.isEmpty(handler.receiverId)) && !TextUtils.isEmpty(info.companyId)
					&& !TextUtils.isEmpty(info.accountId)) {
				handler.receiverCompanyId = info.companyId;
				handler.receiverId = info.accountId;
				// Bundle.getBoolean returns false when ForMissedCall is absent; the bundle itself
				// must be non-null.
				handler.reportCallRecord(bundle.getBoolean("ForMissedCall"));
			}
		}
	}
}

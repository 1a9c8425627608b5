/*
 * Looks up a person by company, extension number and side code on the FreeCall API and hands the
 * first matching record, or null, to a ResponseHandler along with the extension and the caller's
 * bundle. sendRequest sends the three lookup values with loading text; onResponse parses the reply
 * the same way as the extension-only lookup. Whenever a listener is set it is called once per
 * response, failures included.
 */
package freecall.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ContactRecord;

public class PersonBySideCodeRequest extends FreeCallBaseRequest {

	public interface ResponseHandler {
		
		public void handleResponse(Context context, String extNumber, ContactRecord personInfo, Bundle extraBundle);
	}
	
	public Context callerContext;
	public String companyId, extNumber, sideCode;
	public Bundle extraBundle;
	public ResponseHandler listener;

	public PersonBySideCodeRequest(Context context, String companyId, String extNumber, String sideCode, Bundle extraBundle, boolean grayLoading) {
		super(context, getFreeCallApiUrl(context), "FreeCall/QueryPersonByExtNumberAndSideCode", grayLoading);
		callerContext = context;
		this.companyId = companyId;
		this.extNumber = extNumber;
		this.sideCode = sideCode;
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
					// Empty or null data gives a null array, and with code "0" the length check
					// throws into the empty catch, leaving info null.
					JSONArray dataArray = dataJsonStr != null && dataJsonStr.length() > 0 ? new JSONArray(dataJsonStr) : null;
					if("0".equals(responseCode)) {
						// Only the first record counts; further matches are ignored.
						if(dataArray.length() > 0) {
							JSONObject dataObj = dataArray.getJSONObject(0);
							info = new ContactRecord();
							// Each flag is true only for the exact string "1", so "0", "true" or
							// any other value gives false.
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
						Log.v("API_QueryPersonByExtNumberAndSideCode", responseMsg);
					}
				} catch(Exception e) { }
			}
			// info is null after a null result, non-200 status, non-zero code, empty data or bad
			// JSON; a key missing after CanUseVOIP leaves a partly filled record instead.
			listener.handleResponse(callerContext, extNumber, info, extraBundle);
		}
	}

	public void sendRequest() {
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("CompanyID", companyId));
		paramList.add(new Pair<String, String>("ExtensionNumber", extNumber));
		paramList.add(new Pair<String, String>("SideCode", sideCode));
		// The loading text comes from resources through callerContext, so that context must still
		// be valid when sending.
		sendJsonRequest(paramList, callerContext.getResources().getString(R.string.loading_data), null);
	}
}

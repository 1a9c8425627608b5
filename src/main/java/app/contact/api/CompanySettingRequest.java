/*
 * Asks the directory service whether a company is flagged as a small company and reports a yes/no
 * answer to a callback. The caller sets callback and then calls loadCompanySetting, which posts
 * the company id and locale. The base request later hands the HTTP status and body to onResponse,
 * which reads a code/message/data envelope. The answer defaults to false for a non-200 status, a
 * non-zero code or any parse error.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

public class CompanySettingRequest extends FreeCallBaseRequest {

	public Context context;
	public String companyId;

	/**
	 * Nothing is parsed or reported unless this is set before the response arrives.
	 */
	public CompanySettingCallback callback;

	public static interface CompanySettingCallback {

		public void onSettingLoaded(Context context, boolean isSmallCompany);
	}

	public CompanySettingRequest(Context context, String companyId, boolean showLog) {
		super(context, getAddressBookApiUrl(context), "Directory/QueryCompanySetting", showLog);
		this.context = context;
		this.companyId = companyId;
	}

	@Override
	public void onResponse(Pair<Integer, String> objResponse) {

		if (callback != null) {
			boolean isSmallCompany = false;
			if (objResponse != null && objResponse.first == 200) {
				try {

					String jsonString = objResponse.second;
					JSONObject jsonObject = new JSONObject(jsonString);

					String code = jsonObject.getString("code");
					String message = jsonObject.getString("message");
					// data is read as text and parsed a second time as an object. An empty string
					// gives null, and getJSONArray on that null throws, so the catch leaves the
					// answer false.
					String strData = jsonObject.getString("data");
					JSONObject jsonData = strData != null && strData.length() > 0 ? new JSONObject(strData) : null;

					// success
					if (code.equals("0")) {
						JSONArray array = jsonData.getJSONArray("CompanyInfo");
						if( array != null && array.length() > 0 ){
							// The loop does not stop at the first match. Any entry with InfoKey
							// SmallCompany and InfoValue Y sets the flag, so entries [Size=M,
							// SmallCompany=Y] give true.
							for(int i=0;i<array.length(); i++ ){
								if( array.getJSONObject(i).getString("InfoKey").equals("SmallCompany") && array.getJSONObject(i).getString("InfoValue").equals("Y") ){
									isSmallCompany = true;
								}
							}
						}
					}else{
						Log.v("API_QueryCompanySetting", message);
					}

				}catch( Exception ex ){
					Log.e("API_QueryCompanySetting", ex.getLocalizedMessage(), ex);
				}
			}

			// raise the result for return
			callback.onSettingLoaded(context, isSmallCompany);
		}
	}

	public void loadCompanySetting(){
		ArrayList<Pair<String, Object>> arg = new ArrayList<Pair<String, Object>>();
		arg.add(new Pair<String, Object>("CompanyId", companyId));
		arg.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));
		String prompt = context.getResources().getString(R.string.loading_data);
		sendJsonRequest(arg, prompt, null);
	}
}

/*
 * Requests extra contact attributes from Phonebook/QueryOtherAttribute and turns each entry into
 * an OtherAttributeInfo holding a name, code and type. onResponse unpacks the JSON envelope and
 * reports either the list or null to listener.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.OtherAttributeInfo;
import freecall.api.FreeCallBaseRequest;

/**
 * This class handles API "Phonebook/QueryOtherAttribute"
 */
public class OtherAttributeListRequest extends FreeCallBaseRequest {
	public Context context;
	public String companyId;
	public String employeeId;
	
	/**
	 * Receives the parsed attributes, or null on any failure.
	 */
	public interface OtherAttributeListCallback {
		public void onResult(Context context, ArrayList<OtherAttributeInfo> list);
	}
	public OtherAttributeListCallback listener;
	
	public OtherAttributeListRequest(Context ctx, String companyId, String employeeId, 
			boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), "Phonebook/QueryOtherAttribute", showProgress);
		this.context = ctx;
		this.companyId = companyId;
		this.employeeId = employeeId;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		if (null != listener) {
			// Stays null for a missing result, a non-200 status, a nonzero code or an empty array.
			ArrayList<OtherAttributeInfo> addrBookList = null;
			if (null != result) {
				if (result.first.intValue() == 200) {
					try {
						String response = result.second;
						JSONObject json = new JSONObject(response);
						String code = json.getString("code");
						json.getString("message");
						String data = json.getString("data");
						JSONArray jsonResult = null;
						if (data != null && data.length() > 0)
							jsonResult = new JSONArray(data);
						
						if (code.equals("0")) {
							if (jsonResult.length() > 0) {
								addrBookList = new ArrayList<OtherAttributeInfo>();
								for (int i = 0; i < jsonResult.length(); i++) {
									JSONObject node = jsonResult.getJSONObject(i);
									// All three fields are required; a missing one throws into the
									// catch.
									addrBookList.add(new OtherAttributeInfo(
											node.getString("AttName"), 
											node.getString("AttCode"), 
											node.getString("AttType")));
								}
							}
						}
					} catch (Exception e) {
						Log.e("API_AddressBookContactOtherAttributeList", e.getLocalizedMessage(), e);
						// The early return means the listener is called once, with null, even if
						// some entries were already parsed.
						listener.onResult(context, null);
						return;
					}
				}
			}
			
			listener.onResult(context, addrBookList);
		}
	}
}

/*
 * Saves the user's personal contact settings through Directory/UpdatePersonalSetting. sendRequest
 * turns each UserProfile2.Attachment into a JSON object and posts the collected array as
 * ContactInfo, along with the company id and locale. onResponse reads the result flag from the
 * reply and passes it to listener. A null result first shows a connection-failure toast, and the
 * listener then gets false.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.addressbook.ui.JsonArrayUtil;
import app.model.UserProfile2;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

/**
 * This class handles API "Directory/UpdatePersonalSetting"
 */
public class UpdatePersonalSettingRequest extends FreeCallBaseRequest {
	public Context context;
	public String companyId;
	public String campId;
	/**
	 * Each element becomes one object in the posted ContactInfo array; if this is null or empty,
	 * no attachment objects are sent.
	 */
	public UserProfile2.Attachment[] attributes;
	public UpdatePersonalSettingCallback listener;
	
	public interface UpdatePersonalSettingCallback {
		public void onUpdated(Context ctx, boolean result);
	}
	
	public UpdatePersonalSettingRequest(Context ctx, String companyId, String campId, 
			UserProfile2.Attachment[] attributes, boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), "Directory/UpdatePersonalSetting", showProgress);
		this.context = ctx;
		this.companyId = companyId;
		this.campId = campId;
		this.attributes = attributes;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		if (null != listener) {
			boolean updated = false;
			
			if (null != result) {
				// A non-200 status reports false without a toast; only a null result shows the
				// toast.
				if (result.first.intValue() == 200) {
					try {
						String response = result.second;
						JSONObject json = new JSONObject(response);
						String code = json.getString("code");
						String message = json.getString("message");
						String data = json.getString("data");
						JSONObject jsonResult = null;
						if (data != null && data.length() > 0)
							jsonResult = new JSONObject(data);
						
						if (code.equals("0")) {
							// The result field is read with AppUtil.parseBool; a nonzero code logs
							// the server message and leaves the result false.
							updated = AppUtil.parseBool(jsonResult.getString("result"));
						} else {
							Log.v("API_UpdateAddressBookContactInfo", message);
						}
					} catch (Exception e) {
						Log.e("API_UpdateAddressBookContactInfo", e.getLocalizedMessage(), e);
					}
				}
			} else {
				Toast.makeText(context, R.string.error_message_connect_failed3, 
						Toast.LENGTH_SHORT).show();
			}
			
			listener.onUpdated(context, updated);
		}
	}

	public void sendRequest() {
		ArrayList<Pair<String, Object>> postParams = new ArrayList<Pair<String,Object>>();
		postParams.add(new Pair<String, Object>("CompanyId", this.companyId));
		// The CampId pair goes through JsonArrayUtil.collectPair. The JSONArray it returns is the
		// one the attachment objects are appended to and then posted as ContactInfo.
		JSONArray arraySetting = JsonArrayUtil.collectPair(postParams, new Pair<String, Object>("CampId", this.campId));

		if (null != attributes && attributes.length > 0) {
			for (UserProfile2.Attachment att : attributes) {
				JSONObject item = new JSONObject();
				try {
					// The Attachment fields code, type, name, content, site and imHere map to the
					// keys AttCode, AttType, AttName, AttContent, AttSite and AttImHere.
					item.put("AttCode", att.code);
					item.put("AttType", att.type);
					item.put("AttName", att.name);
					item.put("AttContent", att.content);
					item.put("AttSite", att.site);
					item.put("AttImHere", att.imHere);
				} catch (JSONException e) {
					Log.e("API_UpdateAddressBookContactInfo", "getJSONArray exception: " 
							+ e.getMessage(), e);
				}
				
				// The object is appended even after a JSONException, so it then holds only the
				// keys put before the failure.
				arraySetting.put(item);
			}
		}
		postParams.add(new Pair<String, Object>("ContactInfo", arraySetting));
		postParams.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));
		// The process_message_update string is shown as the progress text.
		sendJsonRequest(postParams, 
				context.getResources().getString(R.string.process_message_update), null);
	}
}

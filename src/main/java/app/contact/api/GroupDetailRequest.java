/*
 * Fetches one company group's details, including its list of hidden-setting items, and passes a
 * single CompanyGroupSetupInfo to a callback. The base request delivers the HTTP status and body
 * to onResponse, which parses the code/message/data envelope. On a zero code the setup list is
 * built first, then passed into the group object. On a non-zero code the server message is shown
 * as a long toast and the callback gets null. Parse errors also report null, through the catch.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import app.model.CompanyGroupSetupInfo;
import app.model.GroupSetupItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import freecall.api.FreeCallBaseRequest;

public class GroupDetailRequest extends FreeCallBaseRequest {


	public Context context;
	public String companyId;
	public String companyGroupId;
	public String partnerCompanyId;
	public String employeeId;

	/**
	 * Receives the group's setup, or null on any failure.
	 */
	public GroupDetailCallback callback;

	public static interface GroupDetailCallback {
		public void onDetailLoaded(Context context, CompanyGroupSetupInfo result);
	}

	public GroupDetailRequest(Context context, String companyId, String companyGroupId, String partnerCompanyId, String employeeId, boolean showErrors) {
		super(context, getAddressBookApiUrl(context), "PartnerDirectory/QueryCompanyGroupDetail", showErrors);
		this.context = context;

		this.companyId = companyId;
		this.companyGroupId = companyGroupId;
		this.partnerCompanyId = partnerCompanyId;
		this.employeeId = employeeId;
	}

	@Override
	public void onResponse(Pair<Integer, String> objResponse) {

		if (callback != null) {

			CompanyGroupSetupInfo data = null;

			if (objResponse != null && objResponse.first == 200) {
				try {

					String jsonString = objResponse.second;
					JSONObject jsonObject = new JSONObject(jsonString);

					String code = jsonObject.getString("code");
					String message = jsonObject.getString("message");
					String jsonDataString = jsonObject.getString("data");
					// data is parsed as an object, and an empty string gives null. With a zero
					// code, the getJSONArray call below then throws, so the reply ends in the
					// catch with a null result.
					JSONObject jsonData = jsonDataString != null && jsonDataString.length() > 0 ? new JSONObject(jsonDataString) : null;

					// success
					if (code.equals("0")) {

						ArrayList<GroupSetupItem> groupSetupList = null;
						// getJSONArray throws when GroupSetupList is absent rather than returning
						// null. Without that key, the whole result becomes null through the catch.
						JSONArray jsonGroupSetupList = jsonData.getJSONArray("GroupSetupList");

						if (jsonGroupSetupList != null) {
							groupSetupList = new ArrayList<GroupSetupItem>();
							JSONArray jsonArray = jsonData.getJSONArray("GroupSetupList");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonItem = jsonArray.getJSONObject(i);
								GroupSetupItem info = new GroupSetupItem(
										jsonItem.getString("HideId"),
										jsonItem.getString("HideName"),
										jsonItem.getString("HideValue"));
								groupSetupList.add(info);
							}
						}

						// Every key here is read with getString and is therefore required. A
						// single missing key turns the whole reply into a null result.
						data = new CompanyGroupSetupInfo(jsonData.getString("CompanyGroupId"),
								jsonData.getString("CompanyGroupName"),
								jsonData.getString("CompanyId"),
								jsonData.getString("CompanyName"),
								jsonData.getString("EmployeeId"),
								jsonData.getString("UserCampId"),
								jsonData.getString("DataType"),
								jsonData.getString("CompanyCloudType"),
								jsonData.getString("AllowViewMember"),
								jsonData.getString("AllowWithdrawGroup"),
								jsonData.getString("AllowJoinGroup"),
								jsonData.getString("GroupAdminCount"),
								jsonData.getString("GroupMemberCount"),
								jsonData.getString("PartnerCompanyId"),
								jsonData.getString("PartnerCompanyName"),
								jsonData.getString("AgentEmployeeId"),
								jsonData.getString("AgentChineseName"),
								groupSetupList);

					} else {
						if (message != null) {
							// The toast is shown on the request's context, and the callback still
							// follows with null.
							Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
						}
					}

				} catch (Exception ex) {
					// The callback is invoked here and the method returns, skipping the final
					// call. The callback therefore fires once per response.
					callback.onDetailLoaded(context, null);
					Log.e("API_QueryCompanyGroupDetail", ex.getLocalizedMessage(), ex);
					return;
				}
			}

			// raise the result for return
			callback.onDetailLoaded(context, data);
		}
	}

}

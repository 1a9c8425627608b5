/*
 * Loads the partner company groups an employee belongs to and passes them to a callback as
 * CompanyGroupSetupInfo objects. The constructor stores the query values. The base request
 * delivers the HTTP status and body to onResponse, which parses the code/message/data envelope. A
 * zero code yields a list, which may be empty. Any other status, a non-zero code or a parse error
 * yields null.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.CompanyGroupSetupInfo;
import freecall.api.FreeCallBaseRequest;

public class EnjoinGroupListRequest extends FreeCallBaseRequest {


	public Context context;
	public String companyId;
	public String employeeId;
	public String partnerCompanyId;
	public String companyGroupName;
	public String companyName;
	public String searchName;
	public String searchCompanyId;

	/**
	 * Receives the parsed groups, or null on any failure.
	 */
	public EnjoinGroupCallback callback;

	public static interface EnjoinGroupCallback {
		public void onGroupListLoaded(Context context, ArrayList<CompanyGroupSetupInfo> groups);
	}

	public EnjoinGroupListRequest(Context context, String companyId, String employeeId, String partnerCompanyId, String companyGroupName, String companyName, String searchName, String searchCompanyId, boolean showErrors) {
		super(context, getAddressBookApiUrl(context), "PartnerDirectory/QueryEnjoinCompanyGroupList", showErrors);
		this.context = context;

		this.companyId = companyId;
		this.employeeId = employeeId;
		this.partnerCompanyId = null;
		this.companyGroupName = companyGroupName;
		this.companyName = companyName;
		this.searchName = searchName;
		this.searchCompanyId = searchCompanyId;
	}

	@Override
	public void onResponse(Pair<Integer, String> objResponse) {

		if (callback != null) {

			ArrayList<CompanyGroupSetupInfo> data = null;

			if (objResponse != null && objResponse.first == 200) {
				try {

					String jsonString = objResponse.second;
					JSONObject jsonObject = new JSONObject(jsonString);

					// Only code decides success. message is read solely so that a reply without it
					// fails.
					String code = jsonObject.getString("code");
					// required field; throws when missing
					jsonObject.getString("message");
					String strData = jsonObject.getString("data");
					// An empty "data" string leaves jsonData null, which code "0" reads as an empty
					// list.
					JSONArray jsonData = strData != null && strData.length() > 0 ? new JSONArray(strData) : null;

					// success
					if (code.equals("0")) {
						data = new ArrayList<CompanyGroupSetupInfo>();
						if (jsonData != null && jsonData.length() > 0) {
							for (int i = 0; i < jsonData.length(); i++) {
								JSONObject info = jsonData.getJSONObject(i);

								// Only the fields this endpoint returns are filled, and the rest
								// are null. Readers of these objects must expect null for the
								// company name, camp id, data type, cloud type, counts, partner
								// company id, agent fields and setup list.
								CompanyGroupSetupInfo appNotification = new CompanyGroupSetupInfo(info.getString("CompanyGroupId"),
										info.getString("CompanyGroupName"),
										info.getString("CompanyId"),
										null,
										info.getString("EmployeeId"),
										null,
										null,
										null,
										info.getString("AllowViewMember"),
										info.getString("AllowWithdrawGroup"),
										info.getString("AllowJoinGroup"),
										null,
										null,
										null,
										info.getString("PartnerCompanyName"),
										null,
										null,
										null);
								// A record missing any of the getString keys throws, and the whole
								// list is then lost through the catch.
								data.add(appNotification);
							}
						}
					}

				} catch (Exception ex) {
					// A partly filled list is reset here, so the callback never sees a half-parsed
					// result.
					data = null;
					Log.e("API_QueryEnjoinCompanyGroupList", ex.getLocalizedMessage(), ex);
				}
			}

			// raise the result for return
			callback.onGroupListLoaded(context, data);
		}
	}

}

/*
 * Fetches a company's employee directory and turns each returned record into a UserProfile2 for a
 * callback. The short constructor leaves the search company, order range and data type unset. The
 * caller sets callback and calls loadEmployees, and the base request later passes the HTTP status
 * and body to onResponse. Records can also be filtered on the client by dataTypeIndex. The
 * callback receives a list with a null message, a null list with the server's message, or null for
 * both on a non-200 status or a parse failure.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.UserProfile2;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;
import flags.CampFlags;

public class EmployeeListRequest extends FreeCallBaseRequest {

	public Context context;

	public String companyId;
	public String userCampId;
	public String searchName;
	public String campId;
	public String companyCode;
	public String employeeId;
	public String searchCompanyId;
	public int orderNumberStart;
	public int orderNumberEnd;
	/**
	 * dataType is sent to the server as given, even when null. dataTypeIndex is a separate
	 * client-side filter on the response, and its value 0 keeps every record.
	 */
	public String dataType = null;
	public int dataTypeIndex = 0;

	public EmployeeListCallback callback;

	public static interface EmployeeListCallback {
		public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> data, String message);
	}

	public EmployeeListRequest(Context context, String companyId, String userCampId, String searchName, String campId, String companyCode, String employeeId, boolean showLog) {
		this(context, companyId, userCampId, searchName, campId, companyCode, employeeId, null, 0, 0, null, showLog);
	}

	public EmployeeListRequest(Context context, String companyId, String userCampId, String searchName, String campId, String companyCode, String employeeId, String searchCompanyId, int orderNumberStart, int orderNumberEnd, String dataType, boolean showLog) {
		super(context, getAddressBookApiUrl(context), "Directory/QueryCompanyEmployeeData", showLog);
		this.context = context;

		this.companyId = companyId;
		this.userCampId = userCampId;
		// These optional text filters become empty strings rather than null. companyId, userCampId
		// and dataType are not normalised this way.
		this.searchName = searchName != null ? searchName : "";
		this.campId = campId != null ? campId : "";
		this.companyCode = companyCode != null ? companyCode : "";
		this.employeeId = employeeId != null ? employeeId : "";
		this.searchCompanyId = searchCompanyId != null ? searchCompanyId : "";
		this.orderNumberStart = orderNumberStart;
		this.orderNumberEnd = orderNumberEnd;
		this.dataType = dataType;
	}

	@Override
	public void onResponse(Pair<Integer, String> objResponse) {

		if (callback != null) {

			ArrayList<UserProfile2> employees = null;
			String message = null;

			if (objResponse != null && objResponse.first == 200) {
				try {

					String jsonString = objResponse.second;
					JSONObject jsonObject = new JSONObject(jsonString);

					String code = jsonObject.getString("code");
					// This is kept only for a non-zero code, because the success branch and the
					// catch both reset it to null.
					message = jsonObject.getString("message");
					String strData = jsonObject.getString("data");
					// An empty "data" string leaves jsonData null, which code "0" reads as an empty
					// list.
					JSONArray jsonData = strData != null && strData.length() > 0 ? new JSONArray(strData) : null;

					// success
					if (code.equals("0")) {
						ArrayList<UserProfile2> loaded = new ArrayList<UserProfile2>();
						if (jsonData != null && jsonData.length() > 0) {
							for (int i = 0; i < jsonData.length(); i++) {
								JSONObject info = jsonData.getJSONObject(i);

								// This is read before filtering because it is both compared with
								// the selected type and stored on the profile.
								String employeeDataType = info.getString("DataType");

								// filter by data type index
								int dataType = dataTypeIndex;

								if (dataType == 0 || CampFlags.toDataType(dataType).equals(employeeDataType)) {
									// These locals shadow the request fields of the same names, so
									// parsing leaves the request's own values untouched. Each
									// getString throws if its key is absent, and the catch then
									// drops the whole list, not just this record.
									String companyId = info.getString("CompanyId");
									String companyName = info.getString("CompanyName");
									String siteCode = info.getString("SiteCode");
									String accountId = info.getString("AccountId");
									String employeeId = info.getString("EmployeeId");
									String chineseName = info.getString("ChineseName");
									String englishName = info.getString("EnglishName");
									String entGroupName = info.getString("EntGroupName");
									String groupCode = info.getString("GroupCode");
									String groupName = info.getString("GroupName");
									String email = info.getString("Email");
									String extensionNo = info.getString("ExtensionNo");
									String mvpn = info.getString("MVPN");
									String phone = info.getString("Phone");
									String other1 = info.getString("Other1");
									String other2 = info.getString("Other2");
									String other3 = info.getString("Other3");

									String photoName = info.getString("PersonalImage");

									String inContactList = info.getString("InContactList");

									String searchName = info.getString("SearchName");

									String jobName = info.getString("JobName");


									// optString returns an empty string for an absent key, so a
									// record may omit any of these fields without failing.
									String contactInfo = info.optString("ContactInfo");
									String scmOpenFlag = info.optString("ScmOpenFlag");
									String designOpenFlag = info.optString("DesignOpenFlag");
									String sipAlias = info.optString("SipAlias");
									String dscmOpenFlag = info.optString("DScmOpenFlag");
									String ddesignOpenFlag = info.optString("DDesignOpenFlag");
									String companyPhone = info.optString("CompanyPhone");

									// The arguments are matched to the UserProfile2 constructor by
									// position only. All of them are strings, so a swapped pair
									// still compiles.
									UserProfile2 user = new UserProfile2(companyId, companyName, siteCode, accountId, employeeId, chineseName,
											englishName, entGroupName, groupCode, groupName, email, extensionNo, mvpn,
											phone, other1, other2, other3, photoName, "", inContactList, searchName,
											jobName, employeeDataType, contactInfo, scmOpenFlag, designOpenFlag,
											sipAlias, dscmOpenFlag, ddesignOpenFlag, companyPhone);

									// Each of these six keys is copied into the field shown, whose
									// name differs from the key. An absent key yields an empty
									// string.
									user.position = info.optString("PartnerGroupId");
									user.officeLocation = info.optString("PartnerGroupName");
									user.nickname = info.optString("AgentCymeRixId");
									user.statusMessage = info.optString("AgentName");
									user.extensionNosJson = info.optString("ExtensionNoInfo");
									user.sipAccount = info.optString("DepartmentCombineData");

									loaded.add(user);
								}
							}
						}
						// A successful reply with no matching records still yields an empty list,
						// not null. Callers can therefore tell success from failure by the list
						// alone.
						message = null;
						employees = loaded;
					}

				} catch (Exception ex) {
					Log.e("API_QueryCompanyEmployeeData", ex.getLocalizedMessage(), ex);
					// After an exception the callback gets null for both the list and the message.
					message = null;
				}
			}

			// raise the result for return
			callback.onEmployeesLoaded(context, employees, message);
		}
	}

	public void loadEmployees() {
		ArrayList<Pair<String, Object>> arg = new ArrayList<Pair<String, Object>>();
		arg.add(new Pair<String, Object>("CompanyId", companyId));
		arg.add(new Pair<String, Object>("UserCampId", userCampId));
		arg.add(new Pair<String, Object>("SearchName", searchName));
		arg.add(new Pair<String, Object>("CampId", campId));
		arg.add(new Pair<String, Object>("CompanyCode", companyCode));
		arg.add(new Pair<String, Object>("EmployeeId", employeeId));
		arg.add(new Pair<String, Object>("SearchCompanyId", searchCompanyId));
		// only add if order is valid value
		if (orderNumberStart != 0 || orderNumberEnd != 0) {
			arg.add(new Pair<String, Object>("OrderNumberStart", orderNumberStart));
			arg.add(new Pair<String, Object>("OrderNumberEnd", orderNumberEnd));
		}
		// DataType and Language are always added, and DataType is added even when null.
		arg.add(new Pair<String, Object>("DataType", dataType));
		arg.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));

		String prompt = context.getResources().getString(R.string.loading_data);
		sendJsonRequest(arg, prompt, null);
	}
}

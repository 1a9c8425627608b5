/*
 * Loads an offline address-book list from Directory/QueryOffAddressBookList and converts each
 * entry to a UserProfile2. onResponse unpacks the server envelope and, for code "0" with at least
 * one entry, builds the list. It fills an area code only when groupType is "2". The list, or null,
 * is passed to listener once per response.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.UserProfile2;
import freecall.api.FreeCallBaseRequest;

/**
 * This class handles API "Directory/QueryOffAddressBookList"
 */
public class OffAddressBookListRequest extends FreeCallBaseRequest {
	public Context context;
	public String companyId;
	public String campId;
	/**
	 * Controls area-code handling: "2" copies each entry's GroupCode into the profile's area code,
	 * while any other value, or null, leaves it empty.
	 */
	public String groupType;
	public JSONObject searchParams;
	
	/**
	 * Receives the parsed list, or null on any failure or an empty list.
	 */
	public interface OffAddressBookCallback {
		public void onListLoaded(Context context, ArrayList<UserProfile2> list);
	}
	public OffAddressBookCallback listener;
	
	public OffAddressBookListRequest(Context ctx, String companyId, String campId, 
			JSONObject searchParams, String groupType, boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), "Directory/QueryOffAddressBookList", showProgress);
		this.context = ctx;
		this.companyId = companyId;
		this.campId = campId;
		this.searchParams = searchParams;
		this.groupType = groupType;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		if (null != listener) {
			ArrayList<UserProfile2> addrBookList = null;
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
							// An empty array leaves addrBookList null rather than creating an
							// empty list.
							if (jsonResult.length() > 0) {
								addrBookList = new ArrayList<UserProfile2>();
								for (int i = 0; i < jsonResult.length(); i++) {
									JSONObject node = jsonResult.getJSONObject(i);
									// parse all attributes
									String companyId = node.getString("CompanyId");
									String companyName = node.getString("CompanyName");
									String siteCode = node.getString("SiteCode");
									String accountId = node.getString("AccountId");
									String employeeId = node.getString("EmployeeId");
									String nameCh = node.getString("ChineseName");
									String nameEn = node.getString("EnglishName");
									String entGroupName = node.getString("EntGroupName");
									String groupCode = node.getString("GroupCode");
									String groupName = node.getString("GroupName");
									String email = node.getString("Email");
									String extensionNo = node.getString("ExtensionNo");
									String mvpn = node.getString("MVPN");
									String phone = node.getString("Phone");
									String other1 = node.getString("Other1");
									String other2 = node.getString("Other2");
									String other3 = node.getString("Other3");
									String personalImage = node.getString("PersonalImage");
									String inContactList = node.getString("InContactList");
									String searchName = node.getString("SearchName");
									String jobName = node.getString("JobName");
									String dataType = node.getString("DataType");
									String contactInfo = node.optString("ContactInfo");
									String cymeRixId = node.optString("ScmOpenFlag");
									String agentName = node.optString("DesignOpenFlag");
									String extensionNoInfo = node.optString("SipAlias");
									String cymeRixId2 = node.optString("DScmOpenFlag");
									String agentName2 = node.optString("DDesignOpenFlag");
									String extensionNoInfo2 = node.optString("CompanyPhone");
									// add AreaCode in profile by groupType
									String areaCode = "";
									// Calling "2".equals keeps a null groupType from throwing. For
									// example, groupType "2" with GroupCode "A1" gives areaCode
									// "A1", while groupType "1" gives "".
									if ("2".equals(groupType)) {										
										areaCode = node.getString("GroupCode");
									}
									// This constructor takes areaCode between contactInfo and
									// cymeRixId, one argument more than the form used for the
									// employee list; all arguments are positional.
									UserProfile2 up = new UserProfile2(companyId, companyName, 
											siteCode, accountId, employeeId, nameCh, nameEn, 
											entGroupName, groupCode, groupName, email, extensionNo, 
											mvpn, phone, other1, other2, other3, personalImage, "", 
											inContactList, searchName, jobName, dataType, contactInfo,
											areaCode, cymeRixId, agentName, extensionNoInfo,
											cymeRixId2, agentName2, extensionNoInfo2);
									// These four properties are filled after construction from
									// further optional fields.
									up.nickname = node.optString("AgentCymeRixId");
									up.statusMessage = node.optString("AgentName");
									up.extensionNosJson = node.optString("ExtensionNoInfo");
									up.sipAccount = node.optString("DepartmentCombineData");
									addrBookList.add(up);
								}
							}
						}
					} catch (Exception e) {
						// The list is cleared because it may hold entries parsed before the
						// failing one.
						addrBookList = null;
						Log.e("API_AddressBookListOffline", e.getLocalizedMessage(), e);
					}
				}
			}
			
			listener.onListLoaded(context, addrBookList);
		}
	}
}

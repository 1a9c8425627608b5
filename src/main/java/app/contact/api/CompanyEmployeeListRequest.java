/*
 * Queries Directory/QueryCompanyEmployeeData on the address-book server for a company's employees
 * and turns the reply into UserProfile2 objects. A caller builds the request, sets listener and
 * optionally dataTypeFilter, then calls sendRequest, which posts the values held in the fields.
 * onResponse receives the HTTP status and body, unpacks the JSON envelope, keeps only entries of
 * one data type if a filter is set, and passes either a list or the server's message to the
 * listener. The fields set at construction feed the outgoing parameters, while dataTypeFilter only
 * affects how the reply is filtered.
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

/**
 * This class handles API "Directory/QueryCompanyEmployeeData"
 */
public class CompanyEmployeeListRequest extends FreeCallBaseRequest {
	/**
	 * Handed back to the listener and used to look up the progress message text.
	 */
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
	 * Posted as the DataType parameter exactly as given, null included; unlike the string fields
	 * above, it is not replaced by an empty string.
	 */
	public String dataType = null;
	/**
	 * Not set by either constructor. 0 keeps every entry; any other value keeps only entries whose
	 * DataType equals CampFlags.dataTypeName of this value. It must be set before the response
	 * arrives.
	 */
	public int dataTypeFilter = 0;
	
	/**
	 * The listener gets one of three outcomes. With code "0" it gets a list, possibly empty, and a
	 * null message. With any other code it gets a null list and the server message. With a missing
	 * result, a non-200 status or a parse error, both are null.
	 */
	public interface CompanyEmployeeListCallback {
		public void onEmployeesLoaded(Context ctx, ArrayList<UserProfile2> profileList, 
				String errorMessage);
	}
	public CompanyEmployeeListCallback listener;
	
	/**
	 * Short form for callers without a search company or order range: searchCompanyId becomes
	 * empty, both bounds 0 and dataType null, so sendRequest omits the order range.
	 */
	public CompanyEmployeeListRequest(Context ctx, String companyId, String userCampId, 
			String searchName, String campId, String companyCode, String employeeId, 
			boolean showProgress) {
		this(ctx, companyId, userCampId, searchName, campId, companyCode, employeeId, 
				null, 0, 0, null, showProgress);
	}
	
	public CompanyEmployeeListRequest(Context ctx, String companyId, String userCampId, 
			String searchName, String campId, String companyCode, String employeeId, 
			String searchCompanyId, int orderStart, int orderEnd, String dataType, 
			boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), "Directory/QueryCompanyEmployeeData", showProgress);
		// 60-second timeout for this query
		task.readTimeout = 60000;
		this.context = ctx;
		this.companyId = companyId;
		this.userCampId = userCampId;
		// Optional strings that are null become empty, so they are posted as "" rather than null;
		// companyId and userCampId are kept as given.
		this.searchName = (null == searchName) ? "" : searchName;
		this.campId = (null == campId) ? "" : campId;
		this.companyCode = (null == companyCode) ? "" : companyCode;
		this.employeeId = (null == employeeId) ? "" : employeeId;
		this.searchCompanyId = (null == searchCompanyId) ? "" : searchCompanyId;
		this.orderNumberStart = orderStart;
		this.orderNumberEnd = orderEnd;
		this.dataType = dataType;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		// Without a listener, the reply is dropped unparsed.
		if (null != listener) {
			ArrayList<UserProfile2> profileList = null;
			String errorMessage = null;
			
			if (null != result) {
				if (result.first.intValue() == 200) {
					try {
						String response = result.second;
						JSONObject json = new JSONObject(response);
						String code = json.getString("code");
						String message = json.getString("message");
						String data = json.getString("data");
						JSONArray jsonResult = null;
						// An empty data string leaves jsonResult null, which with code "0" yields
						// an empty list rather than an error.
						if (data != null && data.length() > 0)
							jsonResult = new JSONArray(data);
						
						if (code.equals("0")) {
							// the list is handed over only when every entry parsed
							ArrayList<UserProfile2> profiles = new ArrayList<UserProfile2>();
							if (jsonResult != null && jsonResult.length() > 0) {
								// run-time filter if data type is specified
								boolean needFilterByDataType = (0 != dataTypeFilter);
								
								for (int i = 0; i < jsonResult.length(); i++) {
									JSONObject node = jsonResult.getJSONObject(i);
									// DataType is read before the filter check, so an entry
									// lacking it throws and discards the whole list, even if the
									// filter would have skipped that entry.
									String _dataType = node.getString("DataType");
									
									// With dataTypeFilter 0, every entry passes; with a nonzero
									// filter, only entries whose DataType matches the mapped name
									// are parsed and added.
									if ((!needFilterByDataType) 
											|| CampFlags.dataTypeName(dataTypeFilter).equals(_dataType)) 
									{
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
										// Fields read with optString may be absent and then become
										// empty strings; the getString fields above are required,
										// and a missing one throws into the catch.
										String contactInfo = node.optString("ContactInfo");
										String cymeRixId = node.optString("ScmOpenFlag");
										String agentName = node.optString("DesignOpenFlag");
										String extensionNoInfo = node.optString("SipAlias");
										String cymeRixId2 = node.optString("DScmOpenFlag");
										String agentName2 = node.optString("DDesignOpenFlag");
										String extensionNoInfo2 = node.optString("CompanyPhone");
										
										// The "" fills the slot after personalImage; every
										// argument is positional, so their order must match the
										// constructor exactly.
										UserProfile2 up = new UserProfile2(companyId, 
												companyName, siteCode, accountId, employeeId,
												nameCh, nameEn, entGroupName, groupCode,
												groupName, email, extensionNo, mvpn, phone, other1, other2, 
												other3, personalImage, "", inContactList, 
												searchName, jobName, _dataType, contactInfo,
												cymeRixId, agentName, extensionNoInfo,
												cymeRixId2, agentName2, extensionNoInfo2);
										// These four properties are filled after construction from
										// further optional fields, and are empty strings when
										// absent.
										up.nickname = node.optString("AgentCymeRixId");
										up.statusMessage = node.optString("AgentName");
										up.extensionNosJson = node.optString("ExtensionNoInfo");
										up.sipAccount = node.optString("DepartmentCombineData");
										profiles.add(up);
									}
								}
							}
							profileList = profiles;
						} else {
							errorMessage = message;
						}
					} catch (Exception e) {
						// After an exception, profileList and errorMessage are both still null, so
						// the listener sees the same result as for a non-200 reply.
						Log.e("API_AccountList", e.getLocalizedMessage(), e);
					}
				}
			}
			
			listener.onEmployeesLoaded(context, profileList, errorMessage);
		}
	}

	public void sendRequest() {
		ArrayList<Pair<String, Object>> postParams = new ArrayList<Pair<String,Object>>();
		postParams.add(new Pair<String, Object>("CompanyId", this.companyId));
		postParams.add(new Pair<String, Object>("UserCampId", this.userCampId));
		postParams.add(new Pair<String, Object>("SearchName", this.searchName));
		postParams.add(new Pair<String, Object>("CampId", this.campId));
		postParams.add(new Pair<String, Object>("CompanyCode", this.companyCode));
		postParams.add(new Pair<String, Object>("EmployeeId", this.employeeId));
		postParams.add(new Pair<String, Object>("SearchCompanyId", this.searchCompanyId));
		// The order range is posted only when either bound is nonzero. Start 0 and end 0 omits
		// both keys; start 0 and end 50 sends both.
		if (0 != orderNumberStart || 0 != orderNumberEnd) {
			postParams.add(new Pair<String, Object>("OrderNumberStart", Integer.valueOf(orderNumberStart)));
			postParams.add(new Pair<String, Object>("OrderNumberEnd", Integer.valueOf(orderNumberEnd)));
		}
		postParams.add(new Pair<String, Object>("DataType", dataType));
		// The locale is taken from AppUtil.getDefaultLocale at send time, not at construction.
		postParams.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));
		// The loading_data string is passed as the progress text.
		sendJsonRequest(postParams, 
				context.getResources().getString(R.string.loading_data), null);
	}
}

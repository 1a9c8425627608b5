/*
 * Queries the PartnerDirectory/QueryPartnerEmployeeDataByCampId endpoint for partner employees by
 * company, camp, search text and language, and passes the parsed UserProfile2 list to a listener.
 * onResponse builds one profile per item of the reply's data array. It copies the core keys into
 * the constructor and the optional partner, agent, extension and department keys into profile
 * fields. Without a listener nothing happens; with one, the callback is made once, at the end of
 * every path.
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

public class PartnerEmployeeByCampRequest extends FreeCallBaseRequest {
	public String companyId;
	public String userCampId;
	public String searchName;
	public String language;
	public interface PartnerEmployeeByCampListener{
		void onPartnersLoaded(Context context, ArrayList<UserProfile2> partners);
	}
	public PartnerEmployeeByCampListener listener;
	public PartnerEmployeeByCampRequest(
		Context context,
		String companyId, 
		String userCampId,
		String searchName,
		String language,
		boolean isShowLoadingDialog
	){
		super(context, getAddressBookApiUrl(context), "PartnerDirectory/QueryPartnerEmployeeDataByCampId", isShowLoadingDialog);
		this.companyId=companyId;
		this.userCampId=userCampId;
		this.searchName=searchName;
		this.language=language;
		// Sets the read timeout of the base class's task to 40000 for this request.
		task.readTimeout=40000;
	}
	@Override
	public 	void onResponse(Pair<Integer, String> result){
		if(listener==null){
			return;
		}
		// Stays null unless the reply has status 200 and code "0", so a null result, another
		// status, another code or a parse error all reach the listener as null.
		ArrayList<UserProfile2> employees = null;
		if (result != null) {
	        if(result.first == 200){
	        	try{
		        	JSONObject json = new JSONObject(result.second);
		        	String code = json.getString("code");
		        	String message = json.getString("message");
		            String dataString = json.getString("data");
		            JSONArray data = null;
		        	// data must be a JSON array string; an object or other text throws and the
		        	// reply is treated as failed.
		        	if(dataString!=null && dataString.length()>0){
		        		data = new JSONArray(dataString);
		        	}
        		
		        	if(code.equals("0")){
		        		employees = new ArrayList<UserProfile2>();
		        		// An empty data string or empty array with code "0" gives an empty list,
		        		// which the listener can tell apart from the null failure value.
		        		if(data!=null && data.length()>0){
			        		for(int i = 0; i < data.length(); i++){
			        			JSONObject item = data.getJSONObject(i);
								// Each getString key is required; a single item missing one
								// throws, discarding every item parsed so far.
								String companyId = item.getString("CompanyId"); 
								String companyName = item.getString("CompanyName"); 
								String siteCode = item.getString("SiteCode"); 
								String accountId = item.getString("AccountId"); 
			        			String employeeId = item.getString("EmployeeId"); 
								String chineseName = item.getString("ChineseName"); 
								String englishName = item.getString("EnglishName");
			        			String entGroupName = item.getString("EntGroupName"); 
								String groupCode = item.getString("GroupCode"); 
								String groupName = item.getString("GroupName");
			        			String email = item.getString("Email");
			        			String extensionNo = item.getString("ExtensionNo");
			        			String mvpn = item.getString("MVPN");
			        			String phone = item.getString("Phone");
			        			String other1 = item.getString("Other1");
			        			String other2 = item.getString("Other2");
		                        String other3 = item.getString("Other3");
			        			String ldapImageCode = item.getString("PersonalImage");
			        			String photoCode = "";
			        			String inContactList = item.getString("InContactList");
			        			String searchName2 = item.getString("SearchName");
			        			String jobName = item.getString("JobName");
		                        String dataType = item.getString("DataType");
			        			String contactInfo=item.optString("ContactInfo");
			        			String ScmOpenFlag = item.optString("ScmOpenFlag");
			        			String DesignOpenFlag = item.optString("DesignOpenFlag");
			        			String sipAlias = item.optString("SipAlias");
			        			String DScmOpenFlag = item.optString("DScmOpenFlag");
			        			String DDesignOpenFlag = item.optString("DDesignOpenFlag");
			        			String CompanyPhone = item.optString("CompanyPhone");
		
			        			UserProfile2 user = new UserProfile2(companyId, companyName, siteCode, accountId, employeeId, chineseName, englishName, entGroupName, groupCode, groupName, email, extensionNo, mvpn, phone, other1, other2, other3, ldapImageCode, photoCode, inContactList, searchName2, jobName, dataType,contactInfo,ScmOpenFlag,DesignOpenFlag,sipAlias,DScmOpenFlag,DDesignOpenFlag,CompanyPhone);
			        			// Unlike the directory query, partner group id and name are
			        			// optional here and default to an empty string.
			        			user.position=item.optString("PartnerGroupId");
			        			user.officeLocation=item.optString("PartnerGroupName");
			        			user.nickname=item.optString("AgentCymeRixId");
			        			user.statusMessage=item.optString("AgentName");
			        			user.extensionNosJson=item.optString("ExtensionNoInfo");
			        			user.sipAccount=item.optString("DepartmentCombineData");

			        			employees.add(user);	
							}		
				        }	
		        	}	   
        		}catch(Exception e){
		        	// Partial results are dropped, so a failure never passes a half-filled list;
		        	// the single call below then reports null.
		        	employees = null;
        			Log.e("API_QueryPartnerEmployeeDataByCampId",e.getLocalizedMessage(), e);
        		}
			} 
		}
		listener.onPartnersLoaded(this.context, employees);
	}
}

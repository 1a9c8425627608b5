/*
 * Queries the PartnerDirectory/QueryPartnerData endpoint by company, camp, search text, an
 * order-number range and language, and turns the JSON reply into UserProfile2 objects for a
 * listener. The caller sets listener and calls buildParams, which packs the six fields as
 * name/value pairs and sends them through the base class's sendJsonRequest. onResponse then reads
 * the code/message/data envelope, builds one profile per array item, keeps the list in partners
 * and calls the listener once, with that list or null.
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
import freecall.api.FreeCallBaseRequest;

public class PartnerDirectoryRequest extends FreeCallBaseRequest {
	public String companyId;
	public String userCampId;
	public String searchName;
	public String orderNumberStart;
	public String orderNumberEnd;
	public String language;
	/**
	 * Filled only by a code "0" reply and kept on the instance, so an unparsed reply (null or
	 * non-200) passes whatever this already holds, which is null on a fresh request.
	 */
	public ArrayList<UserProfile2> partners = null;
	public interface PartnerDirectoryListener{
		public void onPartnersLoaded(Context context, ArrayList<UserProfile2> partners);
	}
	public PartnerDirectoryListener listener;
	public PartnerDirectoryRequest(
		Context context,
		String companyId, 

		String userCampId,
		String searchName,
		String orderNumberStart, 
		String orderNumberEnd,
		String language,
		boolean isShowLoadingDialog
	){
		super(context, getAddressBookApiUrl(context), "PartnerDirectory/QueryPartnerData", isShowLoadingDialog);
		this.companyId=companyId;
		this.userCampId=userCampId;
		this.searchName=searchName;
		this.orderNumberStart=orderNumberStart;
		this.orderNumberEnd=orderNumberEnd;
		this.language=language;
		// task is set up by the base class once super() returns; only its read timeout is changed,
		// to 40000.
		task.readTimeout=40000;
	}
	@Override
	public 	void onResponse(Pair<Integer, String> result){
		if(listener==null){
			return;
		}
        
        // A null result or non-200 status skips parsing and goes straight to the final callback.
        if(result != null && result.first == 200){
        	try{
	        	JSONObject json = new JSONObject(result.second);
	        	// code, message and data must all be present; a missing key throws and the catch
	        	// reports null.
	        	String code = json.getString("code");
	        	String message = json.getString("message");
	            String dataString = json.getString("data");
	            JSONArray data = null;
	        	if(dataString!=null && dataString.length()>0){
	        		data = new JSONArray(dataString);
	        	}

	        	// Code "0" with an empty data string gives an empty list, not null; code "501"
	        	// reports null; any other code leaves partners as it was.
	        	if(code.equals("0")){
	        		partners = new ArrayList<UserProfile2>();
	        		if(data!=null && data.length()>0){
		        		for(int i = 0; i < data.length(); i++){
		        			JSONObject item = data.getJSONObject(i);
							// The getString keys are required, so one item lacking any of them
							// fails the whole reply; the optString keys default to an empty
							// string.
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
		        			// No reply key supplies the photo code, so it is always empty here.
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
		        			// Partner group id and name are required here, unlike the optString
		        			// extras below, and land in the profile's position and officeLocation
		        			// fields.
		        			user.position=item.getString("PartnerGroupId");
		        			user.officeLocation=item.getString("PartnerGroupName");
		        			user.nickname=item.optString("AgentCymeRixId");
		        			user.statusMessage=item.optString("AgentName");
		        			user.avatarUrl=item.optString("MyFavorite");
		        			user.extensionNosJson=item.optString("ExtensionNoInfo");
		        			user.sipAccount=item.optString("DepartmentCombineData");
		        			partners.add(user);
						}		
	        		}	   
	        	}else if(code.equals("501")){
					listener.onPartnersLoaded(this.context, null);
					return;
	        	}
	            
			}catch(Exception e){
				Log.e("API_QueryPartnerData", e.getLocalizedMessage(), e);
				listener.onPartnersLoaded(this.context, null);
				return;
        	}
		} 
		// Reached whenever a listener is set, except after code 501 or a parse failure.
		listener.onPartnersLoaded(this.context, partners);
	}
	/**
	 * Sends CompanyId, UserCampId, SearchName, OrderNumberStart, OrderNumberEnd and Language in
	 * that order, with the loading_data string. Set listener before calling, since onResponse
	 * drops the reply without one.
	 */
	public void buildParams(){
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("CompanyId",companyId));
        params.add(new Pair<String, String>("UserCampId",userCampId));
        params.add(new Pair<String, String>("SearchName", searchName));
        params.add(new Pair<String, String>("OrderNumberStart", orderNumberStart));
        params.add(new Pair<String, String>("OrderNumberEnd", orderNumberEnd));
        params.add(new Pair<String, String>("Language", language));
        sendJsonRequest(params, this.context.getString(R.string.loading_data), null);
	}
}

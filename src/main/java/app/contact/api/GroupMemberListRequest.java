/*
 * Parses group member lists from the address-book server for a query method chosen by the caller.
 * The constructor records whether the method is Phonebook/QueryAuthMember. onResponse uses that
 * flag to pick one of two JSON layouts when building UserInfo objects. The result, or null, goes
 * to listener once per response.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.UserInfo;
import freecall.api.FreeCallBaseRequest;

/**
 * This class handles group member list APIs such as "Phonebook/QueryAuthMember"
 */
public class GroupMemberListRequest extends FreeCallBaseRequest {
	public Context context;
	public String companyId;
	public String searchKey;
	public boolean isAuthMemberQuery;
	
	/**
	 * Receives the parsed members, or null on any failure.
	 */
	public interface GroupMemberListCallback {
		public void onMembersLoaded(Context context, ArrayList<UserInfo> members);
	}
	public GroupMemberListCallback listener;
	
	public GroupMemberListRequest(Context ctx, String _method, String companyId, String searchKey, 
			boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), _method, showProgress);
		this.context = ctx;
		this.companyId = companyId;
		this.searchKey = searchKey;
		
		// This flag decides which of the two field sets onResponse reads for every entry.
		this.isAuthMemberQuery = "Phonebook/QueryAuthMember" == _method;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		if (null != listener) {
			ArrayList<UserInfo> memberList = null;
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
						
						// Any code other than "0" leaves memberList null. With code "0" and empty
						// data, the listener gets an empty list.
						if (code.equals("0")) {
							memberList = new ArrayList<UserInfo>();
							if (jsonResult != null && jsonResult.length() > 0) {
								if (isAuthMemberQuery) {
									for (int i = 0; i < jsonResult.length(); i++) {
										JSONObject node = jsonResult.getJSONObject(i);
										// Authorisation layout: six required fields, ending with
										// Editable.
										memberList.add(new UserInfo(
												node.getString("EmployeeId"),
												node.getString("ChineseName"),
												node.getString("EnglishName"),
												node.getString("Department"),
												node.getString("CampId"),
												node.getString("Editable")));
									}
								} else {
									for (int i = 0; i < jsonResult.length(); i++) {
										JSONObject node = jsonResult.getJSONObject(i);
										// Phonebook layout: the sixth argument is null, and
										// DataType and MemberCompanyId follow. PartnerGroupId is
										// then stored in the fax field.
										UserInfo userInfo = new UserInfo(
												node.getString("PhonebookId"),
												node.getString("NameCh"),
												node.getString("NameEng"),
												node.getString("ComName"),
												node.getString("MemberCampId"),
												null,
												node.getString("DataType"),
												node.getString("MemberCompanyId"));

										userInfo.fax = node.getString("PartnerGroupId");

										memberList.add(userInfo);
									}
								}
								
							}
						}
					} catch (Exception e) {
						// The list is reset because it may already hold entries parsed before the
						// failing one, so callers never receive a partial list.
						memberList = null;
						Log.e("API_AddressBookContactGroupMemberList", e.getLocalizedMessage(), e);
					}
				}
			}
			
			listener.onMembersLoaded(context, memberList);
		}
	}

}

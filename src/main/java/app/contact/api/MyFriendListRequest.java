/*
 * Fetches the user's friend list from Phonebook/QueryMyFriendListInfo and converts each entry into
 * an AddressBookContact. sendRequest posts the company, camp, search string and locale. onResponse
 * checks for status 200 and code "0", then builds the list and hands it to listener. Any other
 * outcome, including a parse error in a single entry, reaches the listener as null.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.AddressBookContact;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

/**
 * This class handles API "Phonebook/QueryMyFriendListInfo"
 */
public class MyFriendListRequest extends FreeCallBaseRequest {
	public Context context;
	public String companyId;
	public String campId;
	public String searchString;
	
	/**
	 * Called once per response with the contacts, an empty list when the server returned no data,
	 * or null.
	 */
	public interface MyFriendListCallback {
		public void onListLoaded(Context ctx, ArrayList<AddressBookContact> addrBookList);
	}
	public MyFriendListCallback listener;
	
	public MyFriendListRequest(Context ctx, String companyId, String campId, String searchString, 
			boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), "Phonebook/QueryMyFriendListInfo", showProgress);
		this.context = ctx;
		this.companyId = companyId;
		this.campId = campId;
		this.searchString = searchString;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		if (null != listener) {
			ArrayList<AddressBookContact> addrBookList = null;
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
						
						// A nonzero code yields null; the server message is read but not passed
						// on.
						if (code.equals("0")) {
							// the list is handed over only when every entry parsed
							ArrayList<AddressBookContact> contacts = new ArrayList<AddressBookContact>();
							if (jsonResult != null && jsonResult.length() > 0) {
								for (int i = 0; i < jsonResult.length(); i++) {
									JSONObject node = jsonResult.getJSONObject(i);
									ArrayList<String> _emails = null;
									// Each element of the Email array is copied as a string, in
									// order. getJSONArray throws when Email is missing or is not
									// an array, which sends control to the catch and drops the
									// whole list.
									if (node.getJSONArray("Email") != null) {
										_emails = new ArrayList<String>();
										JSONArray emails = node.getJSONArray("Email"); 
										for (int j = 0; j < emails.length(); j++)
											_emails.add(emails.getString(j));
									}
									
									// PartnerGroupId is optional and becomes an empty string when
									// absent; every other field is required.
									contacts.add(new AddressBookContact(
											node.getString("CompanyId"),
											node.getString("PhonebookId"),
											node.getString("NameCh"), 
											node.getString("NameEng"),
											node.getString("ComName"),
											node.getString("CampId"),
											node.getString("DataType"), 
											_emails, node.optString("PartnerGroupId")));
								}
							}
							addrBookList = contacts;
						}
					} catch (Exception e) {
						// addrBookList is assigned only after the loop finishes, so after an
						// exception it is still null.
						Log.e("API_AddressBookContactList", e.getLocalizedMessage(), e);
					}
				}
			}
			
			listener.onListLoaded(context, addrBookList);
		}
	}

	/**
	 * The ids and searchString are posted as given, null included, with no empty-string
	 * substitution.
	 */
	public void sendRequest() {
		ArrayList<Pair<String, Object>> postParams = new ArrayList<Pair<String,Object>>();
		postParams.add(new Pair<String, Object>("CompanyId", this.companyId));
		postParams.add(new Pair<String, Object>("CampId", this.campId));
		postParams.add(new Pair<String, Object>("SearchString", this.searchString));
		postParams.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));
		sendJsonRequest(postParams, 
				context.getResources().getString(R.string.loading_data), null);
	}
}

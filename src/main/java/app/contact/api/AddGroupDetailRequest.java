/*
 * Request to the Phonebook/AddGroupDetail endpoint that holds company, group, camp and language
 * ids plus lists of added and removed contacts, and reports the server's result string to a
 * listener. onResponse does nothing without a listener; otherwise it calls the listener once, with
 * the result or null.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.addressbook.ui.GroupCreatedCallback;

import java.util.ArrayList;

import org.json.JSONObject;

import app.model.UserInfo;
import freecall.api.FreeCallBaseRequest;

public class AddGroupDetailRequest extends FreeCallBaseRequest {
	public String companyId;
	public String groupId;
	public String userCampId;
	public String language;
	public ArrayList<UserInfo> addedContacts;
	public ArrayList<UserInfo> removedContacts;
	public interface AddGroupDetailListener{
		public void onGroupCreated(Context context, String result);
	}
	public AddGroupDetailListener listener;
	public AddGroupDetailRequest(Context context, String companyId, String groupId, String userCampId, String language, ArrayList<UserInfo> addedContacts, ArrayList<UserInfo> removedContacts, boolean isShowLoadingDialog){
		super(context, getAddressBookApiUrl(context), "Phonebook/AddGroupDetail", isShowLoadingDialog);
		this.companyId = companyId;
		this.groupId = groupId;
		this.userCampId = userCampId;
		this.language = language;
		this.addedContacts=addedContacts;
		this.removedContacts=removedContacts;
	}
	@Override
	public 	void onResponse(Pair<Integer, String> result){
		if(listener==null){
			return;
		}
		// The listener is cast to GroupCreatedCallback before each call, so the object assigned to
		// it must implement that interface as well.
		String resultString = null;
		if (result != null) {
	        if(result.first == 200){
	        	// Any parse failure, including a missing key or an empty data string with code
	        	// "0", reports null and returns, so the final call is skipped.
	        	try{
		        	JSONObject json = new JSONObject(result.second);
		        	String code = json.getString("code");
		        	String message = json.getString("message");
		            String dataString = json.getString("data");
		            JSONObject data = null;
		        	if(dataString!=null && dataString.length()>0){
		        		data = new JSONObject(dataString);
		        	}
        		
		        	// Only code "0" yields a result; any other code is logged with the server
		        	// message and the listener gets null.
		        	if(code.equals("0")){
		        		resultString = data.getString("result");

		        	}else{
		        		Log.v("API_AddAddressBookContactGroupDetail", message);
		        	}
		            
        		}catch(Exception e){
        			((GroupCreatedCallback) listener).onGroupCreated(this.context, null);
        			Log.e("API_AddAddressBookContactGroupDetail", e.getLocalizedMessage(), e);
        			return;
        		}
			} 
		} 
		((GroupCreatedCallback) listener).onGroupCreated(this.context, resultString);
	}
}

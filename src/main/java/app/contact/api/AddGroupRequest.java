package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.addressbook.TeamMemberListFragment;

import org.json.JSONObject;

import freecall.api.FreeCallBaseRequest;

/**
 * Creates an address-book contact group and reports the server's result string.
 */
public class AddGroupRequest extends FreeCallBaseRequest {
	public Context context5;
	public String groupName;
	public String companyId;
	public String userCampId;
	public String language;
	public interface AddGroupListener{
	}
	public AddGroupListener listener;
	public AddGroupRequest(Context context5, String groupName, String companyId, String userCampId, String language, boolean isShowLoadingDialog){
		// Endpoint path relative to the address-book API base URL.
		super(context5, getAddressBookApiUrl(context5), "Phonebook/AddGroup", isShowLoadingDialog);
		this.context5 = context5;
		this.groupName = groupName;
		this.companyId = companyId;
		this.userCampId = userCampId;
		this.language = language;
	}
	@Override
	public 	void onResponse(Pair<Integer, String> result){
		// The listener must also implement TeamMemberListFragment.AddGroupCallback, or the casts
		// below throw ClassCastException.
		if(listener==null){
			return;
		}
		// Stays null for a non-200 status, a null result, a non-zero code or a parse failure.
		String resultString = null;
		if (result != null) {
	        if(result.first == 200){
	        	try{
		        	JSONObject json = new JSONObject(result.second);
		        	String code = json.getString("code");
		        	String message = json.getString("message");
		            String dataString = json.getString("data");
		            JSONObject data = null;
		        	if(dataString!=null && dataString.length()>0){
		        		data = new JSONObject(dataString);
		        	}
        		
		        	if(code.equals("0")){
		        		resultString = data.getString("result");

		        	}else{
		        		// A non-zero code only logs the server message, and the listener then gets
		        		// null.
		        		Log.v("API_AddAddressBookContactGroup", message);
		        	}
		            
        		}catch(Exception e){
        			((TeamMemberListFragment.AddGroupCallback) listener).onGroupAdded(this.context5, null);
        			Log.e("API_AddAddressBookContactGroup", e.getLocalizedMessage(), e);
        		}
			} 
		} 
		((TeamMemberListFragment.AddGroupCallback) listener).onGroupAdded(this.context5, resultString);
	}
}

/*
 * Request to the Phonebook/AddGroup endpoint carrying a company id, Chinese and English group
 * names and a creator. Its onResponse passes the new group id string from the server's data.result
 * to listener.onGroupAdded. Without a listener the response is ignored. With one, the listener is
 * called once, with null on a non-200 status, a nonzero code or a parse error.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import org.json.JSONObject;

import freecall.api.FreeCallBaseRequest;

public class AddGroupRequest extends FreeCallBaseRequest {
	/**
	 * Hides the inherited context field; onResponse passes this one to the listener.
	 */
	public Context context;
	public String companyId;
	public String groupNameCh;
	public String groupNameEng;
	public String creator;
	public interface AddGroupListener{
		void onGroupAdded(Context context, String groupId);
	}
	public AddGroupListener listener;
	public AddGroupRequest(Context context, String companyId, String groupNameCh, String groupNameEng, String creator, boolean isShowLoadingDialog){
		super(context, getAddressBookApiUrl(context), "Phonebook/AddGroup", isShowLoadingDialog);
		this.context = context;
		this.companyId = companyId;
		this.groupNameCh = groupNameCh;
		this.groupNameEng = groupNameEng;
		this.creator = creator;
	}
	@Override
	public 	void onResponse(Pair<Integer, String> result){
		if(listener==null){
			return;
		}
		String resultString = null;
		if (result != null) {
	        if(result.first == 200){
	        	// A parse error reports null and returns, so the call at the end is skipped.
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
		        		Log.v("API_AddAddressBookContactGroup", message);
		        	}
		            
        		}catch(Exception e){
        			listener.onGroupAdded(this.context, null);
        			Log.e("API_AddAddressBookContactGroup", e.getLocalizedMessage(), e);
        			return;
        		}
			} 
		} 
		listener.onGroupAdded(this.context, resultString);
	}
}

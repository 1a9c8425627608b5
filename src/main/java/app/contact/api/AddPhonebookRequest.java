/*
 * Request to the Phonebook/AddPhonebook endpoint carrying one AddressBookContact. Its onResponse
 * reads data.result from a 200 reply with code "0" and passes it to the listener. The listener is
 * reached through a cast to ContactNameSavedCallback, so the assigned object must implement that
 * interface too. It is called once, with null for a non-200 status, another code or a parse error.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.addressbook.ui.ContactNameSavedCallback;

import org.json.JSONObject;

import app.model.AddressBookContact;
import freecall.api.FreeCallBaseRequest;

public class AddPhonebookRequest extends FreeCallBaseRequest {
	public AddressBookContact phonebook;
	public interface AddPhonebookListener{
		public void onNameResult(Context context, String result);
	}
	public AddPhonebookListener listener;
	public AddPhonebookRequest(Context context, AddressBookContact phonebook,  boolean isShowLoadingDialog){
		super(context, getAddressBookApiUrl(context), "Phonebook/AddPhonebook", isShowLoadingDialog);
		this.phonebook = phonebook;
	}
	@Override
	public 	void onResponse(Pair<Integer, String> result){
		if(listener==null){
			return;
		}
		String resultString = null;
		if (result != null) {
	        if(result.first == 200){
	        	// Missing code, message or data keys make getString throw; the catch reports null
	        	// and returns.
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
		        		Log.v("API_AddAddressBookContact", message);
		        	}
		            
        		}catch(Exception e){
        			((ContactNameSavedCallback) listener).onNameResult(this.context, null);
        			Log.e("API_AddAddressBookContact", e.getLocalizedMessage(), e);
        			return;
        		}
			} 
		} 
		((ContactNameSavedCallback) listener).onNameResult(this.context, resultString);
	}
}

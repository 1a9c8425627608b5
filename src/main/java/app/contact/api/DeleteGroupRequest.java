/*
 * Deletes a phonebook group through the address-book API's Phonebook/DeleteGroup endpoint and
 * reports the outcome to a DeleteGroupListener. submitDeleteGroup posts the company id, modifier,
 * group id and current locale. The base class later calls onResponse with the status code and
 * body. A listener must be set before the reply arrives, because onResponse ignores replies while
 * it is null; when set, it is called exactly once per reply.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONObject;

public class DeleteGroupRequest extends FreeCallBaseRequest 
{
    public Context context = null;
       
    public String companyId;
    public String modifier;
    public String groupId;
    
    /**
     * Receive notifications from {@link DeleteGroupRequest} 
     * when the request completes, successfully or return any error.
     */
    public interface DeleteGroupListener 
    {
        void onComplete(Context  context , boolean result);
    }

    public DeleteGroupListener listener;
   
    public DeleteGroupRequest(Context context , String companyId , String modifier , String groupId , boolean showErrors) 
    {
        super(context , FreeCallBaseRequest.getAddressBookApiUrl(context) , "Phonebook/DeleteGroup",showErrors);
        this.context = context;
        this.companyId = companyId;
        this.modifier = modifier;
        this.groupId = groupId;
    }
    
    @Override
    public void onResponse(Pair<Integer , String> result)
    {
        if(listener != null)
        {
            // Stays false unless a 200 reply carries code "0" and a data object whose "result"
            // AppUtil.parseBool reads as true; a null result or another status reports false.
            boolean success = false;

            if(result != null && result.first == 200) 
            {
                try 
                {
                     // Parse JSON
                     JSONObject jsonObject = new JSONObject(result.second);                
                     String code = jsonObject.getString("code");
                     String message = jsonObject.getString("message");
                     String data = jsonObject.getString("data");
         
                     // Code value == 0 correct
                     JSONObject jsonData = null;
                     
                     // For code "0" an empty data string leaves jsonData null, so the "result"
                     // lookup throws and the catch reports false.
                     if(data != null && data.length() > 0) 
                         jsonData = new JSONObject(data);

                     if(code.equals("0"))
                     {    
                         String result2 = jsonData.getString("result");

                        success = AppUtil.parseBool(result2);
                     }   
                     else 
                     {
                            // Log error
                         Log.v("API_DeleteAddressBookContactGroup", message);
                     }      
                } 
                catch (Exception e) 
                {
                    // Reporting here and then returning keeps the listener from being called a
                    // second time by the final callback below.
                    listener.onComplete(context, false);
                     // Log exception
                     Log.e("API_DeleteAddressBookContactGroup", e.getLocalizedMessage(), e);
                     return;
                }
           }

            // Call the provided callback.
            listener.onComplete(context , success);
        }    
    }

    public void submitDeleteGroup()
    {
        // Set post parameters for request
        ArrayList<Pair<String , Object>> params =  new ArrayList<Pair<String , Object>>();
        params.add(new Pair<String , Object>("CompanyId" , companyId));
        params.add(new Pair<String , Object>("Modifier" , modifier));
        params.add(new Pair<String , Object>("GroupId" , groupId));

        String language = AppUtil.getDefaultLocale();
        params.add(new Pair<String , Object>("Language" , language));

        // The delete-process text is handed to sendJsonRequest as its progress message argument;
        // the last argument is left null.
        String progressMessage = context.getResources().getString(R.string.process_message_delete);
        sendJsonRequest(params , progressMessage , null);
    }
}

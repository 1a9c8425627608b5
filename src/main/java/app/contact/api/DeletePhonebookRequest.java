/*
 * Deletes one or more phonebooks through Phonebook/DeletePhonebook and reports a single true/false
 * outcome to a DeletePhonebookListener. submitDeletePhonebook sends the ids as one JSON array
 * alongside company id, modifier and locale. onResponse later decodes the code/message/data
 * envelope. Replies that arrive while listener is null are dropped without effect. Success needs
 * status 200, code "0" and a data "result" that AppUtil.parseBool reads as true.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

public class DeletePhonebookRequest extends FreeCallBaseRequest 
{
    public Context context = null;
       
    public String companyId;
    public String modifier;
    public ArrayList<String> phonebookIds;
    
    /**
     * Receive notifications when the request completes, successfully or return any error.
     */
    public interface DeletePhonebookListener 
    {
        void onComplete(Context context , boolean result);
    }

    public DeletePhonebookListener listener;

    public DeletePhonebookRequest(Context context , String companyId , String modifier , ArrayList<String> phonebookIds , boolean showErrors)
    {
        super(context , FreeCallBaseRequest.getAddressBookApiUrl(context) , "Phonebook/DeletePhonebook" , showErrors);
        this.context = context;
        this.companyId = companyId;
        this.modifier = modifier;
        this.phonebookIds = phonebookIds;
    }
    
    @Override
    public void onResponse(Pair<Integer , String> result)
    {
        if(listener != null)
        {
            // Assigned only as the last step of the try, so any exception leaves it false and the
            // single callback after the try reports failure; the catch itself never calls the
            // listener.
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
                     
                     if(data != null && data.length() > 0) 
                         jsonData = new JSONObject(data);

                     // With code "0" but empty data, jsonData is null and the lookup below throws
                     // into the catch.
                     if(code.equals("0"))
                     {    
                         String result2 = jsonData.getString("result");

                        success = AppUtil.parseBool(result2);
                     }
                     else
                     {
                            // Log error
                        Log.v("API_DeleteAddressBookContactList", message);
                     }
                }
                catch (Exception e)
                {
                     // Log exception
                     Log.e("API_DeleteAddressBookContactList", e.getLocalizedMessage(), e);
                }
           }

            // Call the provided callback.
            listener.onComplete(context , success);
        }    
    }
    
    public void submitDeletePhonebook()
    {
        // Set post parameters for request
        ArrayList<Pair<String , Object>> params =  new ArrayList<Pair<String , Object>>();
        params.add(new Pair<String , Object>("CompanyId" , companyId));
        params.add(new Pair<String , Object>("Modifier" , modifier));

        JSONArray phonebookArray = null;

        // Null or empty phonebookIds leaves phonebookArray null, so "PhonebookId" is still added
        // but with a null value. Otherwise ids keep list order, e.g. a list of "7" and "9" becomes
        // ["7","9"].
        if(phonebookIds != null && phonebookIds.size() > 0)
        {
            phonebookArray = new JSONArray();

            for(String phonebookId: phonebookIds)
            {
                phonebookArray.put(phonebookId);
            }
        }

        params.add(new Pair<String , Object>("PhonebookId" , phonebookArray));

        String language = AppUtil.getDefaultLocale();
        params.add(new Pair<String , Object>("Language" , language));

        // The loading_data text is handed to sendJsonRequest as its progress message argument.
        String progressMessage = context.getResources().getString(R.string.loading_data);
        sendJsonRequest(params , progressMessage , null);
    }
}

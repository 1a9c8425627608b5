package app.contact.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.UserProfile2;
import app.ui.AppUtil;
import app.ui.LoadingDialog;
import freecall.api.FreeCallBaseRequest;

/**
 * Removes favorite contacts in one request. It can show its own loading dialog, which is dismissed
 * when the reply arrives.
 */
public class RemoveContactRequest extends FreeCallBaseRequest
{
    public Context context = null;
    public String updateMessage = null;
    public ProgressDialog progressDialog = null;

    public String companyId = "";
    public String campId = "";

    public ArrayList<UserProfile2> contacts;

    /**
     * Receive notifications when the request completes, successfully or return any error.
     */
    public interface RemoveContactListener 
    {
        void onComplete(Context context , boolean result);
    }
    public RemoveContactListener listener = null;

    /**
     * favoriteList must not be null. The shallow clone keeps later adds or removes on the caller's
     * list out of the payload, but the UserProfile2 objects are shared. Null ids become empty
     * strings, so every entry still carries both keys.
     */
    public RemoveContactRequest(Context context, String company_id, String camp_id, ArrayList favoriteList)
    {
        super(context , FreeCallBaseRequest.getAddressBookApiUrl(context) , "Directory/RemoveContact");
        this.context = context;

        Resources res = context.getResources();
        updateMessage = res.getString(R.string.process_message_update);

        if(company_id != null)
            this.companyId = company_id;
        if(camp_id != null)
            this.campId = camp_id;

        this.contacts = (ArrayList<UserProfile2>) favoriteList.clone();
    }

    @Override
    public void onResponse(Pair<Integer , String> result)
    {
        // Dismissed before the listener runs, for every reply, including a null one.
        if(progressDialog != null)
            progressDialog.dismiss();

        if(listener != null)
        {
            boolean success = false;

            // The status code is not checked here. Any non-null reply is parsed, and a body that
            // is not the expected JSON ends in the catch and reports false.
            if(result != null)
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

                     if(code.equals("0"))
                     {
                         String result2 = jsonData.getString("result");

                         success = AppUtil.parseBool(result2);
                     }
                     else {
                         Log.v("API_DeleteFavoriteList", message);
                     }
                }
                catch (Exception e)
                {
                     Log.e("API_DeleteFavoriteList", e.getLocalizedMessage(), e);
                }
               }

            // Call the provided callback.
            listener.onComplete(context , success);
        }
    }

    public void submitRemoveContacts(boolean showLoadingDialog)
    {
        // Set post parameters for request
        ArrayList<Pair<String , Object>> params =  new ArrayList<Pair<String , Object>>();

        // Always added, even when empty, so ContactList is present in every request.
        JSONArray favoriteArray = new JSONArray();

        if(contacts != null && contacts.size() > 0)
        {
            for(UserProfile2 contact: contacts)
            {
                JSONObject data = new JSONObject();

                try 
                {
                    data.put("CompanyId", companyId);
                    data.put("CampId", campId);
                    // The entry's siteCode is its company code and position its line id.
                    data.put("ContactCompanyId", contact.companyId);
                    data.put("ContactCompanyCode", contact.siteCode);
                    data.put("ContactEmployeeId", contact.employeeId);
                    data.put("LineId", contact.position);
                } 
                catch (JSONException e)
                {
                    Log.e("API_DeleteFavoriteList", "getJSONArray exception: " + e.getMessage(), e);
                }

                // If a put fails, the partly filled object is still appended.
                favoriteArray.put(data);
             }
         }

        params.add(new Pair<String , Object>("ContactList" , favoriteArray));

        this.sendJsonRequest(params , null , null);

        // The dialog is created after sendJsonRequest returns. progressDialog stays null when
        // showLoadingDialog is false.
        if(showLoadingDialog) 
            progressDialog = LoadingDialog.showSimple(context , updateMessage);
    }


}

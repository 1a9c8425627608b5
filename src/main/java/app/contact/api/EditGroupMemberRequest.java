/*
 * Edits the member or authorised-member list of a phonebook group, serving several endpoints with
 * one class. The caller supplies apiName, and the constructor derives isAuthMember from it.
 * submitGroupMember sets the common company, modifier and group fields, then adds one named JSON
 * array whose element shape depends on isAuthMember, and sends it with the locale. onResponse
 * decodes the reply envelope and calls the listener once. The result is true only for a 200 reply
 * whose code is "0" and whose data "result" AppUtil.parseBool reads as true. Replies are dropped
 * while listener is null.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.UserInfo;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;
import app.addressbook.ui.NamedJsonPairUtil;

public class EditGroupMemberRequest extends FreeCallBaseRequest
{
    public Context context = null;

    public String companyId;
    public String modifier;
    public String groupId;
    public ArrayList<UserInfo> members;
    /**
     * Set at construction but public; changing it later switches submitGroupMember to the other
     * payload shape while the endpoint stays the same.
     */
    public boolean isAuthMember;

    /**
     * Receive notifications when the request completes, successfully or return any error.
     */
    public interface EditGroupMemberListener 
    {
        void onComplete(Context context, boolean result);
    }

    public EditGroupMemberListener listener = null;

    public EditGroupMemberRequest(Context context, String apiName, String companyId, String modifier, String groupId, ArrayList<UserInfo> members, boolean showErrors)
    {
        super(context , FreeCallBaseRequest.getAddressBookApiUrl(context), apiName ,showErrors);
        this.context = context;

        this.companyId = companyId;
        this.modifier = modifier;
        this.groupId = groupId;
        this.members = members;
        // Only the three exact names Phonebook/AddAuthMember, Phonebook/DeleteAuthMember and
        // Phonebook/EditAuthMember set this. For example "Phonebook/EditAuthMember" gives true,
        // while any other apiName, including a differently cased one, gives false and the Member
        // payload.
        this.isAuthMember = "Phonebook/AddAuthMember".equals(apiName) || "Phonebook/DeleteAuthMember".equals(apiName) || "Phonebook/EditAuthMember".equals(apiName);
    }
    
    @Override
    public void onResponse(Pair<Integer, String> result)
    {
        if(listener != null)
        {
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

                     if(code.equals("0"))
                     {    
                         // Empty data with code "0" leaves jsonData null, so this throws and the
                         // catch reports false.
                         String result2 = jsonData.getString("result");

                        success = AppUtil.parseBool(result2);
                     }
                     else 
                     {
                            // Log error
                         Log.v("API_EditAddressBookContactGroupMember", message);
                     }
                }
                 catch (Exception e) 
                 {
                     // Reporting and returning here keeps the listener from receiving a second
                     // call below.
                     listener.onComplete(context, false);
                     // Log exception
                     Log.e("API_EditAddressBookContactGroupMember", e.getLocalizedMessage(), e);
                     return;
                 }
            }

            // Call the provided callback.
            listener.onComplete(context , success);
        }    
    }

    public void submitGroupMember()
    {
        // Set post parameters for request
        ArrayList<Pair<String , Object>> params =  new ArrayList<Pair<String , Object>>();

        params.add(new Pair<String , Object>("CompanyId" , companyId));
        params.add(new Pair<String , Object>("Modifier" , modifier));
        params.add(new Pair<String , Object>("GroupId" , groupId));

        // Both branches overwrite this empty default, so it ends as either "AuthMember" or
        // "Member".
        String NamedXMLArrayType="";

        if (isAuthMember)
        {
            NamedXMLArrayType="AuthMember";

            JSONArray groupArray = new JSONArray();

            // A null members list still sends an empty array under the name rather than omitting
            // it.
            if(members != null)
            {
                for (UserInfo user : members)
                {
                    JSONObject data = new JSONObject();
                    // A JSONException here is swallowed, so the entry is still added with whatever
                    // keys were put before the failure.
                    try
                    {
                        data.put("EmployeeId", user.userId);
                        // Editable takes the user's status value; entries follow the list order of
                        // members.
                        data.put("Editable", user.status);
                    }
                    catch (JSONException e)
                    {

                    }

                    groupArray.put(data);
                }
            }

            NamedJsonPairUtil.addNamedArray(NamedXMLArrayType, groupArray, params);
        }
        else
        {
            NamedXMLArrayType="Member";

            JSONArray memberArray = new JSONArray();

            if(members != null)
            {
                for (UserInfo user : members)
                {
                    JSONObject data = new JSONObject();
                    try
                    {
                        // The Member shape reads UserInfo fields with different names. title,
                        // mobile, city, userId and fax supply DataType, MemberCompanyId,
                        // MemberCampId, MemberId and PartnerGroupId, so callers must fill those
                        // fields with these values.
                        data.put("DataType", user.title);
                        data.put("MemberCompanyId",   user.mobile);
                        data.put("MemberCampId",   user.city);
                        data.put("MemberId",   user.userId);
                        data.put("PartnerGroupId",   user.fax);
                    }
                    catch (JSONException e)
                    {

                    }

                    memberArray.put(data);
                }
            }

            // Both shapes go through NamedJsonPairUtil.addNamedArray with the name, the array and
            // params, before Language is appended.
            NamedJsonPairUtil.addNamedArray(NamedXMLArrayType, memberArray, params);
        }

        String language = AppUtil.getDefaultLocale();
        params.add(new Pair<String , Object>("Language",language));

        // The handle-process text is handed to sendJsonRequest as its progress message argument.
        String progressMessage = context.getResources().getString(R.string.process_message_handle);

        this.sendJsonRequest(params , progressMessage , null);
    }
}

/*
 * Fetches phone rules from Directory/PhoneRule and stores them as the whole contents of
 * ContactTable 8. Replies are processed only while listener is set; its interface has no methods
 * and acts purely as a switch. onResponse turns each data-array element into a PhoneRule built
 * from ten string keys. On a non-empty result it clears the table and inserts the list.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.contacts.ContactTable;
import app.model.PhoneRule;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneRuleRequest extends FreeCallBaseRequest 
{
    public Context context = null;
    
    public String companyId;
    
    public PhoneRuleListener listener;

    /**
     * Received rules are only stored while a listener is set.
     */
    public interface PhoneRuleListener
    {
        
    }

    public PhoneRuleRequest(Context context, String companyId, boolean showErrors)
    {
        // Call parent with API uri
        super(context, FreeCallBaseRequest.getAddressBookApiUrl(context), "Directory/PhoneRule", showErrors);
        this.context = context;
        this.companyId = companyId;
    }
    
    @Override
    public void onResponse(Pair<Integer,String> result)
    {
        if(listener != null) 
        {
            ArrayList<PhoneRule> rules = null;

            // Null or non-200 results skip parsing, leaving rules null and the stored rules
            // unchanged.
            if(result != null && result.first == 200)
            {

                try 
                {
                     // Parse JSON
                     JSONObject jsonObject = new JSONObject(result.second);                
                     String code = jsonObject.getString("code");
                     jsonObject.getString("message");
                     String data = jsonObject.getString("data");
         
                     // Code value == 0 correct
                     
                     JSONArray array = null;
                     
                     // Empty data with code "0" makes the length check below throw, so nothing is
                     // stored.
                     if(data != null && data.length() > 0) 
                         array = new JSONArray(data);
    
                     if(code.equals("0"))
                     {    
                         if(array.length() > 0) 
                         {
                            // The catch does not reset rules, so rows parsed before an exception
                            // stay in the list and are stored below. A failure on the first row
                            // leaves the list empty, so nothing is written.
                            rules = new ArrayList<PhoneRule>();

                                for(int i = 0; i < array.length();i++)
                                {
                                    JSONObject row = array.getJSONObject(i);
                       
                                    // All ten keys are read by getString, and any missing one
                                    // throws.
                                    PhoneRule rule = new PhoneRule(
                                            row.getString("CompanyId"),
                                            row.getString("S_CompanyCode"),
                                            row.getString("S_InCompany"),
                                            row.getString("S_SipCode"),
                                            row.getString("S_SipLocation"),
                                            row.getString("T_PhoneType"),
                                            row.getString("T_CompanyCode"),
                                            row.getString("T_Prefix"),
                                            row.getString("T_SipCode"),
                                            row.getString("T_SipLocation"));
                                    
                                    rules.add(rule);
                                         
                                }
                            }
                         }
                     }
                     catch (Exception e) 
                     {
                         // Log exception
                         Log.e("API_PhoneRule", e.getLocalizedMessage() , e);
                     }
            }

            // Save the received rules locally
            if(rules != null && rules.size() > 0)
            {
                ContactTable table = new ContactTable(this.context , 8);
                // Clearing first makes the write a replacement; inserting without it would keep
                // outdated rules alongside the new ones.
                table.delete(null , null);
                table.insertList(rules);
            }
        }    
    }
}

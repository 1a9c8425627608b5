/*
 * Fetches company phone rules from the address-book API's Directory/CompanyPhoneRule endpoint.
 * When a reply parses cleanly into at least one rule, every row of ContactTable 1 is replaced with
 * them. The reply is handled only while listener is non-null; its interface declares no methods,
 * so setting any instance is what switches storage on. onResponse reads the code/message/data
 * envelope and turns each element of the data array into a CompanyPhoneRule. It writes nothing
 * when any step fails.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.contacts.ContactTable;
import app.model.CompanyPhoneRule;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyPhoneRuleRequest extends FreeCallBaseRequest 
{
    /// The application context
    public Context context;

    public String companyId;
    public String companyCode;
    
    public CompanyPhoneRuleListener listener;

    /**
     * Received rules are only stored while a listener is set.
     */
    public interface CompanyPhoneRuleListener 
    {
        
    }

    public CompanyPhoneRuleRequest(Context context , String companyId , String companyCode , boolean showErrors)
    {
        super(context , FreeCallBaseRequest.getAddressBookApiUrl(context) , "Directory/CompanyPhoneRule",showErrors);
        this.context = context;
        this.companyId = companyId;
        this.companyCode = companyCode;

    }
    
    @Override
    public void onResponse(Pair<Integer,String> result)
    {
        if(listener != null)
        {
            ArrayList<CompanyPhoneRule> rules = null;

            // A null result or any status other than 200 leaves rules null, so the stored table is
            // kept as it was.
            if(result != null && result.first == 200)
            {
                try
                {
                         // Parse JSON
                         JSONObject jsonObject = new JSONObject(result.second);                
                         String code = jsonObject.getString("code");
                         // The message is read but unused; the call still sends a reply without a
                         // "message" key into the catch.
                         jsonObject.getString("message");
                         String data = jsonObject.getString("data");
             
                         // Code value == 0 correct
                         
                         JSONArray array = null;
                         
                         // An empty data string leaves array null, and for code "0" the length
                         // check below then throws, ending in the catch with nothing stored.
                         if(data != null && data.length() > 0) 
                             array = new JSONArray(data);
    
                         if(code.equals("0"))
                         {    
                             if(array.length() > 0) 
                             {
                                 rules = new ArrayList<CompanyPhoneRule>();
                                
                                for(int i = 0; i < array.length();i++)
                                {
                                    JSONObject row = array.getJSONObject(i);
                       
                                    // Each of the five keys is read with getString, which throws
                                    // when a key is absent, so one incomplete row aborts the whole
                                    // parse.
                                    CompanyPhoneRule rule = new CompanyPhoneRule(
                                            row.getString("S_CompanyId"),
                                            row.getString("S_CompanyCode"),
                                            row.getString("T_CompanyId"),
                                            row.getString("T_CompanyCode"),
                                            row.getString("T_CompanyPhone"));
                                    
                                    rules.add(rule);
                                         
                                }
                            }
                         }
                     }
                     catch (Exception e) 
                     {
                         Log.e("API_CompanyPhoneRule" , e.getLocalizedMessage() , e);
                         // Dropping the partly built list means a failure on, say, the third of
                         // five rows stores none of them rather than the first two.
                         rules = null;
                     }
            }

            // Save the received rules locally
            if(rules != null && rules.size() > 0)
            {
                ContactTable table = new ContactTable(context , 1);
                // Clearing with a null selection before inserting makes the write a full
                // replacement; without it old rules would stay beside the new list.
                table.delete(null , null);
                table.insertList(rules);
            }
        }
    }
}

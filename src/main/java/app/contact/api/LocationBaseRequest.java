/*
 * Downloads the company location list from Directory/LocationBase and stores it as the full
 * contents of ContactTable 5. onResponse acts only while a listener is set. The listener interface
 * declares no methods, so any instance serves as the switch. Each element of the reply's data
 * array becomes a CompanyInfo built from eleven string keys, and a non-empty list replaces every
 * stored row.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import app.contacts.ContactTable;
import app.model.CompanyInfo;
import freecall.api.FreeCallBaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationBaseRequest extends FreeCallBaseRequest 
{
    public Context context = null;

    public String companyId;
    
    public LocationBaseListener listener;

    /**
     * Received locations are only stored while a listener is set.
     */
    public interface LocationBaseListener 
    {
        
    }

    public LocationBaseRequest(Context context , String companyId, boolean showErrors)
    {
        // Call parent with API uri
        super(context, FreeCallBaseRequest.getAddressBookApiUrl(context) , "Directory/LocationBase", showErrors);
        this.context = context;
        this.companyId = companyId;
    }
    
    @Override
    public void onResponse(Pair<Integer,String> result)
    {
        if(listener != null) 
        {
            ArrayList<CompanyInfo> companies = null;

            // Null results and non-200 statuses leave companies null and the table untouched.
            if(result != null && result.first == 200)
            {

                try 
                {
                     // Parse JSON
                     JSONObject jsonObject = new JSONObject(result.second);                
                     String code = jsonObject.getString("code");
                     // Read only for its effect: a reply missing "message" throws into the catch.
                     jsonObject.getString("message");
                     String data = jsonObject.getString("data");
         
                     // Code value == 0 correct
                     
                     JSONArray array = null;
                     
                     // An empty data string leaves array null, so for code "0" the length call
                     // below throws and nothing is stored.
                     if(data != null && data.length() > 0) 
                         array = new JSONArray(data);
    
                     if(code.equals("0"))
                     {    
                         if(array.length() > 0) 
                         {
                            // The list exists before any row is parsed and the catch does not
                            // clear it, so rows read before a failing row remain. For example, if
                            // row 2 of 4 lacks "Scope", rows 0 and 1 are stored.
                            companies = new ArrayList<CompanyInfo>();

                                for(int i = 0; i < array.length();i++)
                                {
                                    JSONObject row = array.getJSONObject(i);
                       
                                    // All eleven keys go through getString, which throws on a
                                    // missing key.
                                    String s_company_id = row.getString("CompanyId");
                                    String s_company_code = row.getString("CompanyCode");
                                    String s_company_name = row.getString("CompanyName");
                                    String s_site_code = row.getString("SiteCode");
                                    String s_country = row.getString("Country");
                                    String s_area = row.getString("Area");
                                    String s_in_company = row.getString("InCompany");
                                    String s_longitude = row.getString("Longitude");
                                    String s_latitude = row.getString("Latitude");
                                    String s_scope = row.getString("Scope");
                                    String s_company_phone = row.getString("CompanyPhone");

                                    CompanyInfo c = new CompanyInfo(s_company_id,
                                                                    s_company_code,
                                                                    s_company_name,
                                                                    s_site_code,
                                                                    s_country,
                                                                    s_area,
                                                                    s_in_company,
                                                                    s_longitude,
                                                                    s_latitude,
                                                                    s_scope,
                                                                    s_company_phone);

                                    companies.add(c);
                                         
                                }
                            }
                         }
                     }
                     catch (Exception e) 
                     {
                         // Log exception
                         Log.e("API_LocationBase", e.getLocalizedMessage() , e);
                     }
            }

            // Save the received locations locally
            if(companies != null && companies.size() > 0)
            {
                ContactTable table = new ContactTable(context , 5);
                // Deleting with a null selection first makes the insert a full replacement rather
                // than a merge.
                table.delete(null , null);
                table.insertList(companies);
            }
        }    
    }
}

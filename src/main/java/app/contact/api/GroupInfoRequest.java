/*
 * Queries one group's summary through Directory/QueryGroupData and hands the caller a
 * RecordSummary, or null when nothing usable came back. submitGroupQuery posts data type, company
 * id, group code, user camp id, locale, and the child-unit flag converted by CampFlags.toValue.
 * onResponse parses the code/message/data envelope and builds the direct camp member list. It adds
 * the included child-unit list only when the flag asks for it and reads ten scalar fields into the
 * summary. While a listener is set, every path ends in exactly one onResult call. Most failure
 * paths also show a short toast.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Member;
import app.model.RecordSummary;
import app.ui.AppUtil;
import flags.CampFlags;
import freecall.api.FreeCallBaseRequest;

public class GroupInfoRequest extends FreeCallBaseRequest 
{
    public Context context = null;
       
    // Data
    public String dataType = "";
    public String companyId = "";

    public String groupCode = "";
    public String userCampId = "";
    /**
     * Passed through CampFlags both ways: matches(incChildUnit, 1) decides whether the included
     * child-unit list is parsed, and toValue produces the value sent.
     */
    public int incChildUnit;
       
    /**
     * Receive notifications when the request completes, successfully or return any error.
     */
    public interface GroupInfoListener 
    {
        void onResult(Context context , RecordSummary result);
    }

    public GroupInfoListener listener;

    public GroupInfoRequest(Context context , String dataType , String companyId , String groupCode , String userCampId , int incChildUnit , boolean showErrors)
    {
        super(context , FreeCallBaseRequest.getAddressBookApiUrl(context) , "Directory/QueryGroupData",showErrors);
        this.context = context;

        // Data
        this.dataType = dataType;
        this.companyId = companyId;
        this.groupCode = groupCode;
        this.userCampId = userCampId;
        this.incChildUnit = incChildUnit;
    }
       
    @Override
    public void onResponse(Pair<Integer , String>result)
    {
        if(listener != null)
        {
            // Stays null for a null result, a non-"0" code or empty data, and that null is what
            // the final onResult delivers.
            RecordSummary g = null;

            if(result != null)
            {
                if(result.first == 200)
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
                         
                         // Empty data skips object parsing, so with code "0" all member and field
                         // reads below are skipped and g stays null without any toast.
                         if(data != null && data.length() > 0)
                                 jsonData = new JSONObject(data);
    
                         if(code.equals("0"))
                         {    
                             String groupId ="";
                             String groupName ="";
                             String includeChildUnit ="";
                             String memberCount ="";
                             String memberCountInc ="";
                             String isInGroup ="";
                             String isInGroupInc="";
                             String availableChat="";
                             String availableChatInc="";
                               String CRGuid = "";

                            ArrayList<Member> memberList1 = null;

                            ArrayList<Member> memberList2 = null;
                             
                             if(jsonData != null)
                             {
                                // getJSONArray throws when the key is absent or not an array
                                // instead of returning null, so a reply without CampMembers ends
                                // in the catch path.
                                if(jsonData.getJSONArray("CampMembers") != null)
                                {
                                    memberList1 = new ArrayList<Member>();

                                    JSONArray campMembers  = jsonData.getJSONArray("CampMembers");

                                    for(int j = 0; j < campMembers.length(); j++)
                                   {
                                        JSONObject campData = campMembers.getJSONObject(j);

                                        // Each member keeps the row's Name and CampId, in array
                                        // order.
                                        Member member = new Member(campData.getString("Name"),campData.getString("CampId"));
                                        memberList1.add(member);
                                   }
                                }    

                                // The && short-circuits, so when the flag does not match,
                                // CampMembersInc is never looked up and its absence is harmless.
                                // When it matches, a missing key throws into the catch.
                                if (CampFlags.matches(incChildUnit, 1) &&
                                    jsonData.getJSONArray("CampMembersInc") != null)
                                {
                                    memberList2 = new ArrayList<>();

                                    JSONArray campMemberInc  = jsonData.getJSONArray("CampMembersInc");

                                    for(int k = 0; k < campMemberInc.length(); k++)
                                    {
                                        JSONObject campDataInc = campMemberInc.getJSONObject(k);

                                        Member member = new Member(campDataInc.getString("Name"),campDataInc.getString("CampId"));
                                        memberList2.add(member);
                                    }
                                }    

                                // All ten fields are read with getString after the member lists,
                                // so any missing key aborts the whole summary even when the lists
                                // parsed.
                                groupId = jsonData.getString("GroupId");
                                groupName = jsonData.getString("GroupName");
                                includeChildUnit = jsonData.getString("IncChildUnit");
                                memberCount = jsonData.getString("MemberCount");
                                memberCountInc = jsonData.getString("MemberCountInc");
                                isInGroup = jsonData.getString("IsInGroup");
                                isInGroupInc = jsonData.getString("IsInGroupInc");
                                availableChat = jsonData.getString("AvailableChat");
                                availableChatInc = jsonData.getString("AvailableChatInc");
                                CRGuid = jsonData.getString("CRGuid");

                                // Create group info object from reply
                                g = new RecordSummary(
                                groupId,
                                groupName,
                                includeChildUnit,
                                memberCount,
                                memberCountInc,
                                isInGroup ,
                                isInGroupInc ,
                                availableChat,
                                availableChatInc,
                                memberList1,
                                memberList2,
                                CRGuid);
                            }
                         }
                         else 
                         {
                             // The server's message is shown, after which control reaches the
                             // final onResult with g still null.
                             Toast toast=Toast.makeText(context, message, Toast.LENGTH_SHORT);
                            toast.show();

                         }   
                    } 
                     catch (Exception e) 
                     {
                         Log.e("API_GroupInfo", e.getLocalizedMessage(), e);
                         // The listener is told first, then the generic connect-failure toast
                         // shows, and the return stops the final callback from firing a second
                         // time.
                         listener.onResult(context, null);
                             Toast toast=Toast.makeText(context, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT);
                             toast.show();
                             return;
                     }
                }    
           else 
            {
              // Any non-200 status follows the same order: null result to the listener, toast,
              // then return.
              listener.onResult(context, null);
            Toast toast=Toast.makeText(context, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT);
            toast.show();
            return;
                }
                 
          }
          // Call the provided callback.
           listener.onResult(context, g);      
        }        
    }

    public void submitGroupQuery()
    {
        // Set post parameters for request
        ArrayList<Pair<String , Object>> params =  new ArrayList<Pair<String , Object>>();

        params.add(new Pair<String , Object>("DataType" , dataType));
           
        params.add(new Pair<String , Object>("CompanyId" , companyId));
        params.add(new Pair<String , Object>("GroupCode" , groupCode));
        params.add(new Pair<String , Object>("UserCampId" , userCampId));
        // The int flag is converted by CampFlags.toValue rather than sent raw.
        params.add(new Pair<String , Object>("IncChildUnit", CampFlags.toValue(incChildUnit)));

        String language = AppUtil.getDefaultLocale();
        params.add(new Pair<String , Object>("Language" , language));

        // The loading_data text is handed to sendJsonRequest as its progress message argument.
        String progressMessage = context.getResources().getString(R.string.loading_data);
        sendJsonRequest(params , progressMessage , null);
    }
}

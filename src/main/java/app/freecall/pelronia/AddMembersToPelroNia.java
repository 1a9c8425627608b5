/*
 * Builds a FreeCall/AddNewMemberToPelroNia request from the team fields given to the constructor
 * and a list of members, then turns the reply into a MeetingRoom for the caller. The caller sets
 * callback and then calls sendAddMembersRequest. onResponse receives the HTTP status and body as a
 * pair and calls callback.onResult, but only when callback is non-null at that moment.
 */
package app.freecall.pelronia;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import app.addressbook.ui.JsonArrayUtil;
import app.addressbook.ui.NamedJsonPairUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import freecall.api.FreeCallBaseRequest;

import parcel.MeetingRoom;
import parcel.ParcelData;

/**
 * Sends the current team data plus a Members array to FreeCall/AddNewMemberToPelroNia. The
 * response reaches the callback as a success flag, the resulting room and the server message.
 */
public class AddMembersToPelroNia extends FreeCallBaseRequest {
    /**
     * bSucc is true only for a 200 reply with code "0". Even then, room may be partly filled.
     * errmsg carries the server message only when code is not "0".
     */
    public interface Callback {
        void onResult(Context context, boolean bSucc, MeetingRoom room, String errmsg);
    }

    /**
     * Must be set before the reply arrives; if it is null, onResponse does nothing and the result
     * is dropped.
     */
    public Callback callback;
    
    public Context context;
    
    public String companyId;
    public String accountId;
    public String teamId;
    public String teamName;
    public String roomType;
    public String conversationId;
    /**
     * Each entry's name is sent as AccountID and its value as AccountName.
     */
    public ArrayList<ParcelData> members;

    public AddMembersToPelroNia(Context context, String companyId, String accountId, String teamId, String teamName, String roomType, String conversationId, ArrayList<ParcelData> members, boolean bCachedOnly) {
        super(context, getFreeCallApiUrl(context), "FreeCall/AddNewMemberToPelroNia", bCachedOnly);
        this.context = context;
        
        this.companyId = companyId;
        this.accountId = accountId;
        this.teamId = teamId;
        this.teamName = teamName;
        this.roomType = roomType;
        this.conversationId = conversationId;
        this.members = members;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (callback != null) {
            // These defaults cover every failure path: a null result, a non-200 status or
            // unparsable JSON all reach the callback as false, with a null room and a null
            // message.
            boolean bSucc = false;
            String errmsg = null;
            MeetingRoom item = null;
            if (result != null) {
                if (result.first == 200) {
                    try {
                        String strJson = result.second;
                        JSONObject jObj = new JSONObject(strJson);
                        String code = jObj.getString("code");
                        String message = jObj.getString("message");
                        String data = jObj.getString("data");
                        // Stays null when data is an empty string. Reading RoomID from it then
                        // throws inside the inner try, so the call still counts as a success with
                        // a room whose fields are all unset.
                        JSONObject jData = null;
                        
                        if (data != null && data.length() > 0) {
                            jData = new JSONObject(data);
                        }
                        
                        if (code.equals("0")) {
                            try {
                                item = new MeetingRoom();
                                item.roomId = jData.getString("RoomID");
                                item.dialNumber = jData.getString("DialNumber");
                                item.teamId = jData.getString("TeamID");
                                item.teamName = jData.getString("TeamName");
                                item.roomType = jData.getString("RoomType");
                                item.isTempTeam = jData.getString("isTempTeam");
                                item.conversationId = jData.getString("ConversationID");
                            }
                            catch (Exception e4) {
                            }
                            bSucc = true;
                        }
                        else {
                            errmsg = message;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            
            callback.onResult(context, bSucc, item, errmsg);
        }
    }
    
    public void sendAddMembersRequest() {
        ArrayList<Pair<String, Object>> param = new ArrayList<Pair<String, Object>>();
        param.add(new Pair<String, Object>("CompanyID", companyId));
        param.add(new Pair<String, Object>("AccountID", accountId));
        // TeamID and TeamName are added only when non-null, while CompanyID, AccountID and
        // RoomType are always added, even if null.
        if (teamId != null) {
            param.add(new Pair<String, Object>("TeamID", teamId));
        }
        if (teamName != null) {
            param.add(new Pair<String, Object>("TeamName", teamName));
        }
        param.add(new Pair<String, Object>("RoomType", roomType));
        // The Members array starts from what collectPair returns for the parameters gathered so
        // far plus the ConversationID pair, and each member object is appended to it.
        JSONArray jMembers = JsonArrayUtil.collectPair(param, new Pair<String, Object>("ConversationID", conversationId));
        try {
            for (ParcelData member : members) {
                String name = member.name;
                String value = member.value;
                JSONObject item = new JSONObject();
                item.put("AccountID", name);
                item.put("AccountName", value);
                jMembers.put(item);
            }
        } catch (Exception e) {
            return;
        }
        NamedJsonPairUtil.addNamedArray("Members", jMembers, param);
        // The loading_data string is handed to sendJsonRequest together with the parameter list.
        String warning = context.getResources().getString(R.string.loading_data);
        sendJsonRequest(param, warning, null);
    }
}

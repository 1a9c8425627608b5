/*
 * Reads one group's header fields and member list from Phonebook/QueryGroupHearderInfo and
 * delivers them to a listener as a Registration. onResponse expects data to be a JSON array and
 * uses only its first element. It builds a Member list from that element's CampMembers before
 * building the Registration. When a listener is set it gets exactly one call per reply, with null
 * for any failure.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.model.Member;
import app.model.Registration;
import freecall.api.FreeCallBaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one group's header and member list as a Registration.
 */
public class QueryGroupHeaderApi extends FreeCallBaseRequest {
    public static interface GroupHeaderListener {
        public void onGroupHeaderLoaded(Context context, Registration registration);
    }
    public GroupHeaderListener listener;
    public Context context;

    public String companyId;
    public String campId;
    public String groupId;

    public QueryGroupHeaderApi(Context context, String companyId, String campId, String groupId, boolean showError) {
        super(context, getAddressBookApiUrl(context), "Phonebook/QueryGroupHearderInfo", showError);

        this.context = context;
        this.companyId = companyId;
        this.campId = campId;
        this.groupId = groupId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if(listener != null){
            Registration result = null;

            if(response != null) {
                // success=200
                if (response.first == 200) {
                    String rawJson = response.second;

                    try {
                        JSONObject json = new JSONObject(rawJson);
                        String code = json.getString("code");
                        json.getString("message");
                        String rawData = json.getString("data");

                        // An empty data string leaves jsonArray null, so code "0" then fails on
                        // length() and the catch reports null.
                        JSONArray jsonArray = null;
                        if (rawData != null && rawData.length() > 0)
                            jsonArray = new JSONArray(rawData);


                        if (code.equals("0")) {
                            // An empty array with code "0" is not treated as an error: result
                            // stays null and the listener receives null, just as it does for a
                            // failure.
                            if(jsonArray.length() > 0){
                                JSONObject json1 = jsonArray.getJSONObject(0);

                                // A missing or non-array CampMembers throws and aborts the whole
                                // header, not just the member list.
                                JSONArray jsonMembers = json1.getJSONArray("CampMembers");
                                ArrayList<Member> memberList = null;
                                if(jsonMembers != null){
                                    memberList = new ArrayList<Member>();
                                    for(int i=0; i<jsonMembers.length(); i++){
                                        JSONObject jsonMember = jsonMembers.getJSONObject(i);
                                        // Each member needs both Name and CampId. For example, two
                                        // CampMembers entries give a two-element memberList in
                                        // reply order.
                                        Member memberItem = new Member(
                                            jsonMember.getString("Name"),
                                            jsonMember.getString("CampId")
                                        );
                                        memberList.add(memberItem);
                                    }
                                }

                                // All eleven header fields are read with getString and each one is
                                // required, counts and flags included.
                                result = new Registration(
                                    json1.getString("GroupId"),
                                    json1.getString("GroupNameCh"),
                                    json1.getString("GroupNameEng"),
                                    json1.getString("GroupEmail"),
                                    json1.getString("MemberCount"),
                                    json1.getString("AuthMemberCount"),
                                    json1.getString("Editable"),
                                    json1.getString("Creator"),
                                    json1.getString("IsInGroup"),
                                    json1.getString("AvailableChat"),
                                    json1.getString("CRGuid"),
                                    memberList
                                );
                            }
                        }
                    }catch(Exception e) {
                        // Reports null here and returns, so the final call below is skipped and
                        // the listener is not told twice.
                        listener.onGroupHeaderLoaded(context, null);
                        Log.e("API_AddressBookContactGroupDetail", e.getLocalizedMessage(), e);
                        return;
                    }
                }
            }

            listener.onGroupHeaderLoaded(context, result);
        }
    }
}

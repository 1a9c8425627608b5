/*
 * Loads the user's own directory record from Directory/QueryPersonalSetting and hands it to a
 * listener as a UserProfile2. fetchPersonalSetting posts company id, camp id and the default
 * locale, and shows a loading message. onResponse maps the data object into the profile field by
 * field, or passes null when anything goes wrong. The listener is read only when the reply
 * arrives, so it may be set after the fetch call, but if it is still null then nothing is
 * reported.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import app.model.UserProfile2;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class PersonalSettingQuery extends FreeCallBaseRequest{
    public static interface PersonalSettingListener {
        public void onSettingReceived(Context context, UserProfile2 result);
    }
    public Context context;
    public PersonalSettingListener listener;

    public String companyId;
    /**
     * Sent as the UserCampId part; the constructor's campId argument lands here.
     */
    public String userCampId;


    public PersonalSettingQuery(Context context, String companyId, String campId, boolean showError) {
        super(context, getAddressBookApiUrl(context), "Directory/QueryPersonalSetting", showError);

        this.context = context;
        this.companyId = companyId;
        this.userCampId = campId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if(listener != null){
            UserProfile2 result = null;

            if(response != null) {
                // success=200
                if (response.first == 200) {
                    String rawJson = response.second;

                    try {
                        JSONObject json = new JSONObject(rawJson);
                        String code = json.getString("code");
                        // The value is discarded, but getString still throws when message is
                        // absent, so such a reply ends as null.
                        json.getString("message");
                        String rawData = json.getString("data");

                        JSONObject jsonData = null;
                        // With empty data, jsonData stays null and code "0" leads to a
                        // NullPointerException at the first field read, which is caught below as a
                        // null result. A code other than "0" also yields null, with nothing
                        // logged.
                        if (rawData != null && rawData.length() > 0)
                            jsonData = new JSONObject(rawData);

                        if (code.equals("0")) {
                            // Each getString throws if its key is absent, so one missing required
                            // key drops the whole profile. The optString reads for ContactInfo,
                            // SipAlias and CompanyPhone fall back to an empty string instead.
                            String companyId = jsonData.getString("CompanyId");
                            String companyName = jsonData.getString("CompanyName");
                            String siteCode = jsonData.getString("SiteCode");
                            String accountId = jsonData.getString("AccountId");
                            String userKey = jsonData.getString("EmployeeId");
                            String displayNameCH = jsonData.getString("ChineseName");
                            String displayNameEN = jsonData.getString("EnglishName");
                            String departmentPath = jsonData.getString("EntGroupName");
                            String departmentNumber = jsonData.getString("GroupCode");
                            String departmentName = jsonData.getString("GroupName");
                            String email = jsonData.getString("Email");
                            String extension = jsonData.getString("ExtensionNo");
                            String mobile = jsonData.getString("MVPN");
                            String phone = jsonData.getString("Phone");
                            String workInfo = jsonData.getString("Other1");
                            String address = jsonData.getString("Other2");
                            String disclaimer = jsonData.getString("Other3");
                            String picture = jsonData.getString("PersonalImage");
                            String groups = jsonData.getString("InContactList");
                            String searchName = jsonData.getString("SearchName");
                            String position = jsonData.getString("JobName");
                            String remark = jsonData.getString("DataType");
                            String otherInfo = jsonData.optString("ContactInfo");
                            String sipAlias = jsonData.optString("SipAlias");
                            String companyPhone = jsonData.optString("CompanyPhone");
                            // Arguments go in the constructor's order; the literal empty strings
                            // fill slots this query leaves blank.
                            result = new UserProfile2(
                                    companyId, companyName, siteCode, accountId, userKey, displayNameCH, displayNameEN,
                                    departmentPath, departmentNumber, departmentName, email, extension, mobile,
                                    phone, workInfo, address, disclaimer, picture, "", groups, searchName,
                                    position, remark, otherInfo, "", "", sipAlias, "", "", companyPhone);

                            // These three are stored on the profile as received, unparsed; a
                            // missing key gives an empty string rather than an error.
                            String siteInfo = jsonData.optString("SiteInfo");
                            String siteExtension = jsonData.optString("ExtensionNoInfo");//站台分機號碼
                            String diffSip = jsonData.optString("DepartmentCombineData");
                            result.siteInfoJson = siteInfo;
                            result.extensionNosJson = siteExtension;
                            result.sipAccount = diffSip;
                        }
                    } catch (Exception e) {
                        // Reset so that any failure reports null, including one after the profile
                        // was built.
                        result = null;
                        Log.e("API_QueryPersonalSetting", e.getLocalizedMessage(), e);
                    }
                }
            }

            listener.onSettingReceived(context, result);
        }
    }

    /**
     * Posts CompanyId, UserCampId and Language; the reply comes back through onResponse.
     */
    public void fetchPersonalSetting(){
        ArrayList<Pair<String,Object>> multiParts = new ArrayList<Pair<String, Object>>();
        multiParts.add(new Pair<String,Object>("CompanyId", companyId));
        multiParts.add(new Pair<String,Object>("UserCampId", userCampId));
        multiParts.add(new Pair<String,Object>("Language", AppUtil.getDefaultLocale()));
        sendJsonRequest(multiParts, context.getResources().getString(R.string.loading_data), null);
    }
}

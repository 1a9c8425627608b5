/*
 * Fetches a user's profile and passes it to a listener as a CymeRixInfo built from eight JSON
 * fields. A null result, a non-200 status or any missing field gives the listener null.
 */
package app.api;

import app.report.ApiRequest;
import app.model.CymeRixInfo;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import org.json.JSONObject;

/**
 * Retrieve the profile of a CAMP user
 * @see ApiRequest
 */
public class UserProfileRequest extends ApiRequest {
    public interface UserProfileListener {
        public void onUserProfile(Context context, CymeRixInfo cymeRixInfo);
    }
    public UserProfileListener listener;
    public String userId, password;

    /**
     * showProgress is forwarded to the task owned by this request, while userId and password are
     * kept on public fields.
     */
    public UserProfileRequest(Context context, String userId, String password, boolean showProgress) {
        super(context, getCoreApiUrl(context), "CAMPApp/GetUserProfile");
        task.showProgress = showProgress;
        this.userId = userId;
        this.password = password;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if(listener!=null) {
            CymeRixInfo obj = null;
            if(result!=null && result.first==200) {
                try {
                    JSONObject jsonObj = new JSONObject(result.second);
                    // getString throws when a key is absent, so the object is built only when all
                    // eight keys are present; otherwise the exception is logged and obj stays
                    // null.
                    String user = jsonObj.getString("UserId");
                    String email = jsonObj.getString("Email");
                    String name = jsonObj.getString("UserName");
                    String description = jsonObj.getString("UserDescription");
                    String company = jsonObj.getString("CompanyName");
                    String photo = jsonObj.getString("UserPhoto");
                    String friendStatus = jsonObj.getString("FriendStatus");
                    String searchable = jsonObj.getString("Searchable");
                    obj = new CymeRixInfo(user, email, name, description, company, photo, friendStatus, searchable);
                } catch(Exception ex){
                    Log.e("API_CymeRixInfo", ex.getLocalizedMessage(), ex);
                }
            }
            // Called once per response whenever a listener is set, with null on any failure.
            listener.onUserProfile(context, obj);
        }
    }

}

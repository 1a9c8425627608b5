/*
 * Loads a user's personal profile, builds a Group from it and delivers it to a listener, first
 * downloading the profile photo when one is set. sendRequest posts container, authentication,
 * role, user and language entries. onResponse then parses the reply, retries after a null result,
 * or reports null. When a photo exists, delivery moves to PhotoDownloadCallback, which reads
 * personalInfo and listener from this request after the download, so both must stay set until
 * then.
 */
package app.api;

import app.report.ApiRequest;
import app.ui.AppUtil;
import app.ui.CmpSignatureHolder;
import app.ui.ImageDownloadTask;
import app.addressbook.ui.ListPairUtil;
import app.model.Group;
import app.model.KeyValuePair;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Retrieve personal info
 * @see ApiRequest
 */
public class PersonalInfoRequest extends ApiRequest {
    public interface PersonalInfoListener {
        public void onPersonalInfo(Context context, Group g);
    }
    public String userId, languageId;
    /**
     * Number of the current attempt; each retry builds a new request with this value raised by
     * one.
     */
    public int retryCount;
    public PersonalInfoListener listener;
    /**
     * Set by onResponse and read later by PhotoDownloadCallback; stays null unless a 200 reply
     * parses.
     */
    public Group personalInfo = null;

    public PersonalInfoRequest(Context context, String userId, String languageId, int retryCount) {
        super(context, getCoreApiUrl(context), "CAMPApp/GetMyPersonalInfo");
        this.userId = userId;
        this.languageId = languageId;
        this.retryCount = retryCount;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if(listener!=null) {
            if(result!=null){
                if (result.first == 200) {
                    try {
                        JSONObject jsonObj = new JSONObject(result.second);
                        // getString throws for any missing key, so a reply lacking even one field
                        // is reported as null.
                        String gemail = jsonObj.getString("Email");
                        String gname = jsonObj.getString("Name");
                        String gsex = jsonObj.getString("SexName");
                        String gsexId = jsonObj.getString("Sex");
                        String gcompany = jsonObj.getString("CompanyName");
                        String gcompanyId = jsonObj.getString("CompanyId");
                        String gphoto = jsonObj.getString("Photo");
                        String gnickname = jsonObj.getString("NickName");
                        String gdescription = jsonObj.getString("Description");
                        String gphone1 = jsonObj.getString("Phone1");
                        String gphone2 = jsonObj.getString("Phone2");
                        String gfax = jsonObj.getString("Fax");
                        String gcountryText = jsonObj.getString("CountryText");
                        String gcountry = jsonObj.getString("Country");
                        String gpostCode = jsonObj.getString("PostCode");
                        String gaddress = jsonObj.getString("Address");
                        String gmodifyTime = jsonObj.getString("ModifyTime");
                        String gauthenticatetype = jsonObj.getString("AuthenticateType");
                        // Every loaded profile is marked as a favorite and has no group image.
                        String gIsFavorite = "Y";
                        String groupImage=null;
                        personalInfo = new Group(userId, gemail, gname, gsex, gsexId,
                                gcompany, gcompanyId, gphoto, gnickname, gdescription,
                                gphone1, gphone2, gfax, gcountryText, gcountry,
                                gpostCode, gaddress, gmodifyTime, gIsFavorite, groupImage, gauthenticatetype);
                    } catch(Exception ex){
                        Log.e("API_PersonalInfo", ex.getLocalizedMessage(), ex);
                        listener.onPersonalInfo(context, null);
                        return;
                    }
                    // The literal string "null" is treated like a missing photo. Without a photo
                    // the listener receives the parsed info directly.
                    if(personalInfo.photoUrl!=null && !"null".equals(personalInfo.photoUrl)) {
                        String s = AppUtil.stripQuery(personalInfo.photoUrl);
                        // The download file name is the text after the last slash of stripQuery's
                        // result, so a result ending in /img/p1.png gives p1.png.
                        s = s.substring(s.lastIndexOf('/') + 1, s.length());
                        ImageDownloadTask downloadTask = new ImageDownloadTask(context, personalInfo.userId, s);
                        downloadTask.listener = new PhotoDownloadCallback(this);
                        // No listener call happens here; PhotoDownloadCallback makes it when the
                        // download ends.
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, personalInfo.photoUrl);
                    }
                    else{
                        listener.onPersonalInfo(context, personalInfo);
                    }
                } else {
                    // A non-200 status is not retried; the listener gets null and a short toast is
                    // shown.
                    listener.onPersonalInfo(context, null);
                    Toast.makeText(context, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // A null result is treated as a network failure. Starting from count 0, requests
                // with counts 0, 1 and 2 retry, and the request at count 3 reports null, which
                // gives three retries.
                Log.i("API_PersonalInfo", "Attempt #"+ retryCount +" to get personal info failed(network unstable), retry!");
                if(retryCount<3){
                    retryCount++;
                    // The retry carries the same listener, so on this path only the final attempt
                    // calls it.
                    PersonalInfoRequest obj = new PersonalInfoRequest(context, userId, languageId, retryCount);
                    obj.listener = listener;
                    obj.sendRequest();
                } else {
                    listener.onPersonalInfo(context, null);
                    Toast.makeText(context, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void sendRequest() {
        ArrayList<KeyValuePair> pair = new ArrayList<>();
        KeyValuePair keyValuePair = new KeyValuePair("ContainerName", "0004");
        pair.add(keyValuePair);
        keyValuePair = new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature);
        // pair2 is built by addEntryPair from pair, the authentication entry and a roles entry,
        // and then receives the user and language pairs. Both lists go to sendJsonRequest.
        ArrayList pair2 = ListPairUtil.addEntryPair(pair, keyValuePair, "Roles", "CMP");
        pair2.add(new Pair<>("UserId", userId));
        pair2.add(new Pair<>("LanguageId", languageId));

        sendJsonRequest(pair2, null, pair);
    }
}

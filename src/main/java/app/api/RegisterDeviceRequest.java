/*
 * Registers the device's old and new push tokens with the server for a user, service and app, and
 * then tells a listener whether this succeeded. The constructor sets a 60 second read timeout,
 * turns off proxy-auth error display and reads the installed version name. sendRequest posts these
 * values along with container, authentication and role entries. A non-200 status starts a fresh
 * request with a higher attempt count, and only the last attempt calls the listener.
 */
package app.api;

import app.report.ApiRequest;
import app.ui.AppUtil;
import app.ui.CmpSignatureHolder;
import app.addressbook.ui.ListPairUtil;
import app.model.KeyValuePair;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Register device tokens to server
 * @see ApiRequest
 */
public class RegisterDeviceRequest extends ApiRequest {
    public interface RegisterDeviceListener {
        public void onRegistered(Context context, boolean success);
    }
    /**
     * invalidTokenPlatforms is not set by the constructor and is sent only when non-null.
     */
    public String userId, serviceId, appName, appVersion, oldDeviceToken, newDeviceToken
            , appPlatform, invalidTokenPlatforms;
    public int retryCount;
    public RegisterDeviceListener listener;

    /**
     * Register device tokens
     *
     * @param oldDeviceToken  previous device token
     * @param newDeviceToken new device token
     * @param retryCount number of the current attempt
     */
    public RegisterDeviceRequest(Context context
            , String appPlatform, String serviceId, String appName, String userId
            , String oldDeviceToken, String newDeviceToken, int retryCount) {
        super(context, getCoreApiUrl(context), "CampApp/RegisterService");
        this.showProxyAuthErrors=false;
        // 60000 ms is 60 seconds.
        task.readTimeout=60000;
        this.userId = userId;
        this.oldDeviceToken = oldDeviceToken;
        this.newDeviceToken = newDeviceToken;
        this.retryCount = retryCount;
        this.appPlatform = appPlatform;
        this.serviceId = serviceId;
        this.appName = appName;
        // Stays empty if the package lookup fails.
        this.appVersion = "";
        try {
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
        }
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if(listener!=null) {
            boolean success = false;
            if(result!=null){
                if(result.first==200) {
                    try {
                        // A null or empty body counts as success; otherwise the text is parsed as
                        // a boolean, and an exception leaves success false.
                        success = (result.second!=null && result.second.length()>0 ? AppUtil.parseBool(result.second) : true);
                    } catch(Exception ex){
                        Log.e("API_RegisterDevice", ex.getLocalizedMessage(), ex);
                    }
                } else if(retryCount<3) {
                    Log.i("API_RegisterDevice", "Attempt #"+ retryCount +" to register app server failed, retry!: "+ result.first);
                    // The retry takes appName and invalidTokenPlatforms from this request.
                    RegisterDeviceRequest obj = new RegisterDeviceRequest(context
                            , appPlatform, serviceId, appName
                            , userId, oldDeviceToken, newDeviceToken, ++retryCount);
                    obj.invalidTokenPlatforms = invalidTokenPlatforms;
                    obj.listener = listener;
                    obj.sendRequest();
                    return;
                }
            }
            // Reached after a 200 reply, after a null result (which is not retried) and after the
            // retries run out.
            listener.onRegistered(context, success);
        }
    }

    public void sendRequest() {
        ArrayList<KeyValuePair> pair = new ArrayList<>();
        KeyValuePair keyValuePair = new KeyValuePair("ContainerName", "0004");
        pair.add(keyValuePair);
        keyValuePair = new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature);
        ArrayList pair2 = ListPairUtil.addEntryPair(pair, keyValuePair, "Roles", "CMP");
        pair2.add(new Pair<>("UserId", userId));
        pair2.add(new Pair<>("OldDeviceToken", oldDeviceToken));
        pair2.add(new Pair<>("NewDeviceToken", newDeviceToken));
        pair2.add(new Pair<>("AppPlatform", appPlatform));
        pair2.add(new Pair<>("AppName", appName));
        pair2.add(new Pair<>("ServiceId", serviceId));
        pair2.add(new Pair<>("AppVersion", appVersion));

        // Adds the invalid-token entry only when it is set, so otherwise the body leaves it out.
        if(invalidTokenPlatforms!=null) {
            pair2.add(new Pair<>("InvalidToken_AppPlatforms", invalidTokenPlatforms));
        }

        sendJsonRequest(pair2, null, pair);
    }
}

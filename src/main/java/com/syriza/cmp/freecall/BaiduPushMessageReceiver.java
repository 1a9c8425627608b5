/*
 * Receives Baidu push service callbacks. After a successful bind it joins the push user id and
 * channel id into a device token and, when a current user is stored in the system preferences,
 * sends two RegisterDeviceRequests and one DeviceTokenUpdateRequest that carry both the previously
 * stored Baidu token and the new one. A failed bind is reported with its error code instead.
 * Incoming messages are parsed into a Bundle and passed to PushNotificationHelper to be shown,
 * while the click, arrival and unbind callbacks do nothing.
 */
package com.syriza.cmp.freecall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.baidu.android.pushservice.PushMessageReceiver;

import app.addressbook.BaiduTokenCallbackA;
import app.addressbook.BaiduTokenCallbackB;
import app.addressbook.CallHelper;
import app.addressbook.PushNotificationHelper;
import app.api.RegisterDeviceRequest;
import app.config.PrefsUtil;
import app.ui.SessionStore;

import freecall.api.DeviceTokenUpdateRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        if (errorCode == 0) { // 绑定成功。
            // Token example: userId "u1" and channelId "c9" give "u1-c9".
            String deviceToken = userId + "-" + channelId;

            String packageName = context.getPackageName();
            // The freecall package reads the preference file of "com.syriza.cmp"; any other package
            // uses its own name.
            SharedPreferences system = PrefsUtil.openPrefs(!"com.syriza.cmp.freecall".equals(packageName) ? packageName : "com.syriza.cmp",
                    ".preference.system", context, 0);

            // The default is empty, so with no stored user no registration request is sent.
            String currentUserId = system.getString("current_user", "");

            // The previously stored token, empty if none, is sent with the new one.
            String token = system.getString("devicetoken_baidu", "");

            if (currentUserId != null && currentUserId.length() > 0) {

                RegisterDeviceRequest registerRequest = new RegisterDeviceRequest(context, "4", "25", context.getPackageName(), currentUserId,
                        token, deviceToken, 1);
                registerRequest.listener = new BaiduTokenCallbackA(this, deviceToken, currentUserId);
                registerRequest.invalidTokenPlatforms = "-1";
                registerRequest.sendRequest();

                // This request differs from the first only in its third argument and its listener
                // class.
                RegisterDeviceRequest registerRequest2 = new RegisterDeviceRequest(context, "4", "27", context.getPackageName(), currentUserId,
                        token, deviceToken, 1);
                registerRequest2.listener = new BaiduTokenCallbackB(this, deviceToken, currentUserId);
                registerRequest2.invalidTokenPlatforms = "-1";
                registerRequest2.sendRequest();

                // The third request reuses the same argument values as the second but sets no
                // listener.
                new DeviceTokenUpdateRequest(context, "4", "27", currentUserId, token, deviceToken, 1).sendRequest();
            }


        } else {

            String packageName = context.getPackageName();
            SharedPreferences system = PrefsUtil.openPrefs(!"com.syriza.cmp.freecall".equals(packageName) ? packageName : "com.syriza.cmp",
                    ".preference.system", context, 0);
            // The stored user is loaded into SessionStore only when it is not already set, so an
            // existing session value wins.
            if (SessionStore.currentUser == null) {
                SessionStore.currentUser = system.getString("current_user", "");
            }

            // The failure is reported with a label such as "Baidu:5" for error code 5.
            CallHelper.reportPushRegistration(context, SessionStore.currentUser, false, "Baidu:" + errorCode);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        Objects.toString(sucessTags);
        Objects.toString(failTags);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        Objects.toString(sucessTags);
        Objects.toString(failTags);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        Objects.toString(tags);
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // This empty bundle stays in use whenever custom_content cannot be fully read, and then
        // only alert and sound are sent.
        Bundle b = new Bundle();
        String alert = "";
        String sound = "default";
        if (message != null) {
            try {
                // The alert is assigned only after custom_content is found. A non-JSON message, or
                // one without custom_content or description, keeps alert "" and sound "default".
                JSONObject push = new JSONObject(message);
                JSONObject customContentJSON = push.getJSONObject("custom_content");
                alert = push.getString("description");
                String notificationBasicStyle = push.optString("notification_basic_style");
                // Style "1" gives an empty sound; any other or missing value gives "default".
                if ("1".equals(notificationBasicStyle)) {
                    sound = "";
                } else {
                    sound = "default";
                }
                try {
                    // 仅在全部键读取成功时才使用自定义内容
                    Bundle custom = new Bundle();
                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = customContentJSON.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        custom.putString(key, customContentJSON.getString(key));
                    }
                    b = custom;
                } catch (JSONException json) {
                }
            } catch (JSONException e) {
            }
        }
        // Alert and sound are written last, so they replace any keys of the same name from
        // custom_content.
        b.putString("alert", alert);
        b.putString("sound", sound);
        PushNotificationHelper.showPushNotification(context, b, null);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
    }
}

/*
 * Sends a user's old and new device tokens, with platform, service id, package name and installed
 * version name, as a JSON request to the EMP endpoint, and reports the outcome to an optional
 * callback. The constructor gathers every value up front, so sendRequest only packs them into
 * parameters. On a non-200 status onResponse builds and sends a fresh request with the same data
 * and a raised retry count, and it still calls the callback with false for the failed attempt.
 */
package freecall.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppUtil;

public class DeviceTokenUpdateRequest extends FreeCallBaseRequest {

	public interface UpdateCallback {
		public void onDeviceTokenUpdated(Context context, boolean success);
	}
	
	public Context callerContext;
	public String userId, oldDeviceToken, newDeviceToken, appPlatform, appName, appVersion, serviceId;
	public UpdateCallback listener;
	public int retryCount;

	public DeviceTokenUpdateRequest(Context context, String appPlatform, String serviceId, String userId, String oldDeviceToken, String newDeviceToken, int retryCount) {
		super(context, getEmpApiUrl(context), "QCall/DeviceTokenUpdate");
		this.showProxyAuthErrors = false;
		task.readTimeout = 1000 * 60;
		callerContext = context;
		this.userId = userId;
		this.oldDeviceToken = oldDeviceToken;
		this.newDeviceToken = newDeviceToken;
		this.appPlatform = appPlatform;
		this.serviceId = serviceId;
		this.retryCount = retryCount;
		appName = context.getPackageName();
		// If the package lookup throws NameNotFoundException, versionName stays "" and AppVersion
		// is sent as an empty string.
		String versionName = "";
        try {
        	PackageInfo packInfo = context.getPackageManager().getPackageInfo(appName, 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {  }
		appVersion = versionName;
	}
	
	@Override
	public void onResponse(Pair<Integer, String> result) {
		// Without a listener nothing happens here at all, including no retry.
		if(listener != null) {
			boolean success = false;
			if(result != null) {
				// Success needs both status 200 and a body that AppUtil.parseBool reads as true; a
				// parse exception leaves it false.
				if(result.first == 200) {
					try {
						success = AppUtil.parseBool(result.second);
					} catch (Exception e) {
						String msg = e.getLocalizedMessage();
					}
				} else {
					// resend with the same data, at most three times
					if(retryCount < 3) {
						String msg = ""+result.first;
						retryCount++;
						DeviceTokenUpdateRequest r = new DeviceTokenUpdateRequest(callerContext, appPlatform, serviceId, userId, oldDeviceToken, newDeviceToken, retryCount);
						// The retry shares this listener, so one listener can receive several
						// calls for one update.
						r.listener = listener;
						r.sendRequest();
					}
				}
			}
			listener.onDeviceTokenUpdated(callerContext, success);
		}
	}
	
	public void sendRequest() {
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("UserId", userId));
		paramList.add(new Pair<String, String>("OldDeviceToken", oldDeviceToken));
		paramList.add(new Pair<String, String>("NewDeviceToken", newDeviceToken));
		paramList.add(new Pair<String, String>("AppPlatform", appPlatform));
		paramList.add(new Pair<String, String>("AppName", appName));
		paramList.add(new Pair<String, String>("ServiceId", serviceId));
		paramList.add(new Pair<String, String>("AppVersion", appVersion));
		// Passes null where PersonBySideCodeRequest passes loading text.
		sendJsonRequest(paramList, null, null);
	}
}

/*
 * Records analytics events and typed error reports for the app. The constructor gathers a device
 * description once: app version and package, OS release and SDK level, brand, model, and a UUID
 * kept in shared preferences. It passes that description to an app.logging.EventLogger held in
 * store. logEvent writes one row per call through a LogCleaner table and then asks the store to
 * schedule a flush. reportTyped forwards to the store's logError. Both methods cast store to
 * app.logging.EventLogger, so that field must hold one.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.pushservice.k_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import flags.CampFlags;

import report.AnalyticsService;

import app.tracker.log.LogCleaner;

import app.logging.LogLevels;

import app.chat.db.ChatTable;

import util.Joiner;

import app.logging.ErrorLogRecord;

public class EventLogger implements AnalyticsService {

	public LogLevels store = null;
	public Context context = null;

	public EventLogger(Context context) {
		// Only the application context is kept, so the logger never holds on to a caller's
		// Activity.
		context = context.getApplicationContext();
		this.context = context;

		// These stay empty strings if the package lookup fails, because the catch block ignores
		// the exception.
		String versionName = "";
		String version = "";
		String packageName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			version = packageInfo.versionCode + "";
			packageName = packageInfo.packageName;
		}
		catch(PackageManager.NameNotFoundException e) {
		}

		String model = Build.MODEL;
		String androidVersion = Build.VERSION.RELEASE;
		String androidSdk = String.valueOf(Build.VERSION.SDK_INT);
		String platform = "2";
		String manufacturer = Build.BRAND;

		String uuid = null;
		SharedPreferences preferences = context.getSharedPreferences("uuid", 0);
		uuid = preferences.getString("uuid", null);
		// A new random UUID is made only when none is stored yet, so later runs reuse the saved
		// value.
		if(uuid == null) {
			UUID uuidValue = UUID.randomUUID();
			uuid = uuidValue.toString();
			k_2.a(preferences, "uuid", uuid);
		}
		ErrorLogRecord deviceInfo = new ErrorLogRecord();
		deviceInfo.appBuildVersion = version;
		deviceInfo.appName = packageName;
		// Puts the release string and the SDK level in parentheses into one OS version value.
		deviceInfo.appOsVersion = Joiner.join(androidVersion, "(", androidSdk, ")");
		deviceInfo.appPlatform = platform;
		deviceInfo.appVersion = versionName;

		deviceInfo.phoneBrand = manufacturer;
		deviceInfo.phoneModel = model;
		deviceInfo.uuid = uuid;

		// logEvent later reads and changes this same deviceInfo object through the store.
		app.logging.EventLogger store = (app.logging.EventLogger)new app.logging.EventLogger(deviceInfo);
		this.store = store;
	}

	@Override
	public void logEvent(String cymeRixId, String[] events, String[] actions, String[] tags, String extraData) {
		// Throws ClassCastException if store was replaced by a LogLevels that is not an
		// app.logging.EventLogger.
		app.logging.EventLogger store = (app.logging.EventLogger)this.store;
		// This writes into the shared device info, so later error reports carry the most recent
		// cymeRixId.
		store.deviceInfo.cymeRixId = cymeRixId;
		ChatTable table = new LogCleaner(context, 1);
		ErrorLogRecord deviceInfo = store.deviceInfo;
		ContentValues values = new ContentValues();
		// Locale.US keeps the digits and separators of the timestamp the same whatever the device
		// locale is.
		values.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date()));
		values.put("uuid", deviceInfo.uuid);
		values.put("campuserid", deviceInfo.cymeRixId);
		values.put("appname", deviceInfo.appName);
		values.put("appplatform", deviceInfo.appPlatform);
		// At most five events, actions and tags are stored
		if(events != null) {
			// Elements past index 4 are dropped. With three events only event1 to event3 are put,
			// and event4 and event5 are left out of the row. A null array adds no columns.
			int length = events.length;
			if(length > 0) {
				values.put("event1", events[0]);
			}
			if(length > 1) {
				values.put("event2", events[1]);
			}
			if(length > 2) {
				String event3 = events[2];
				TextUtils.isEmpty(event3);
				values.put("event3", event3);
			}
			if(length > 3) {
				values.put("event4", events[3]);
			}
			if(length > 4) {
				values.put("event5", events[4]);
			}
		}
		if(actions != null) {
			int length = actions.length;
			if(length > 0) {
				values.put("action1", actions[0]);
			}
			if(length > 1) {
				values.put("action2", actions[1]);
			}
			if(length > 2) {
				values.put("action3", actions[2]);
			}
			if(length > 3) {
				values.put("action4", actions[3]);
			}
			if(length > 4) {
				values.put("action5", actions[4]);
			}
		}
		if(tags != null) {
			int length = tags.length;
			if(length > 0) {
				values.put("tag1", tags[0]);
			}
			if(length > 1) {
				values.put("tag2", tags[1]);
			}
			if(length > 2) {
				values.put("tag3", tags[2]);
			}
			if(length > 3) {
				values.put("tag4", tags[3]);
			}
			if(length > 4) {
				values.put("tag5", tags[4]);
			}
		}
		// When extraData is null the otherdata column is left out instead of being stored as null.
		if(extraData != null) {
			values.put("otherdata", extraData);
		}
		// The row is inserted before the flush is scheduled.
		table.insert2(values);
		store.scheduleFlush(context);
	}

	@Override
	public void reportTyped(String action, int type, String details) {
		// The type is turned into a name and then into an enum constant. Enum.valueOf throws
		// IllegalArgumentException when the name matches no LogLevel constant.
		LogLevels.LogLevel level = LogLevels.LogLevel.valueOf(CampFlags.nameOf(type));
		LogLevels store = this.store;
		Context context = this.context;
		((app.logging.EventLogger)store).logError(context, action, level, details);
	}
}

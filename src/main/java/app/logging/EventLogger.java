/*
 * Writes usage events and error reports as rows through LogCleaner and keeps a single background
 * sender running to upload them. Both log methods copy device details from the shared deviceInfo
 * record, stamp the row with the current time and insert it. They then call scheduleFlush, which
 * creates the sender on the first call and afterwards only sets its busy flag.
 */
package app.logging;

import android.content.ContentValues;
import android.content.Context;

import app.tracker.log.LogCleaner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventLogger implements LogLevels {
    /**
     * Shared by every call; each log call overwrites its cymeRixId before reading it.
     */
    public ErrorLogRecord deviceInfo;

    // Starts the sender once with a task repeating every 60 seconds; later calls only flag new entries
    public final void scheduleFlush(Context context) {
        // The sender is held in a static field, so this check spans all EventLogger instances; the
        // application context keeps it from holding on to an activity.
        if (ErrorLogSender.instance == null) {
            ErrorLogSender.instance = new ErrorLogSender(context.getApplicationContext());
            ErrorLogSender.instance.schedule(new LogUploadTask(ErrorLogSender.instance), 0L, 60000L);
        }
        else {
            ErrorLogSender.instance.busy = true;
        }
    }

    public void logEvent(Context context, String cymeRixId, String event, String action, String tag) {
        // deviceInfo is shared, so cymeRixId remains set to the most recent caller's user id.
        deviceInfo.cymeRixId = cymeRixId;
        LogCleaner cleaner = new LogCleaner(context, 1);
        ContentValues values = new ContentValues();
        // Locale.US keeps the digits ASCII; the pattern yields milliseconds and a numeric zone
        // offset such as +0900.
        values.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        values.put("uuid", deviceInfo.uuid);
        values.put("campuserid", deviceInfo.cymeRixId);
        values.put("appname", deviceInfo.appName);
        values.put("appplatform", deviceInfo.appPlatform);
        values.put("event1", event);
        values.put("action1", action);
        values.put("tag1", tag);
        cleaner.insert2(values);

        scheduleFlush(context);
    }

    public void logError(Context context, String cymeRixId, LogLevel level, String message) {
        deviceInfo.cymeRixId = cymeRixId;
        // The coordinates are cleared in the shared record first, so error rows always carry empty
        // latitude and longitude.
        deviceInfo.latitude = "";
        deviceInfo.longitude = "";

        LogCleaner cleaner = new LogCleaner(context, 0);
        ContentValues values = new ContentValues();
        values.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        values.put("uuid", deviceInfo.uuid);
        values.put("campuserid", deviceInfo.cymeRixId);
        values.put("errortype", level.code);
        values.put("logmessage", message);
        values.put("appname", deviceInfo.appName);
        values.put("appplatform", deviceInfo.appPlatform);
        values.put("appversion", deviceInfo.appVersion);
        values.put("appbuildversion", deviceInfo.appBuildVersion);
        values.put("apposversion", deviceInfo.appOsVersion);
        values.put("phonebrand", deviceInfo.phoneBrand);
        values.put("phonemodel", deviceInfo.phoneModel);
        values.put("longitude", deviceInfo.longitude);
        values.put("latitude", deviceInfo.latitude);
        cleaner.insert2(values);

        scheduleFlush(context);
    }

    public EventLogger(ErrorLogRecord deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}

/*
 * Static helpers that fetch the shared tracker and forward app lifecycle events, debug and error
 * messages, event batches and the open-app device record to it. Every method looks the tracker up
 * again through TrackerHelper.getInstance, so callers hold no state between calls. logCloseApp is
 * the one method that shuts the tracker down, and logOpenApp changes the logger's shared device
 * record before it logs.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.chat.db.ChatTable;
import app.logging.ErrorLogRecord;
import app.stats.EventLogger;
import app.tracker.log.LogCleaner;
import report.AnalyticsService;
import report.CrashReporter;
import report.TrackerHelper;

/**
 * Static entry points over the shared tracker returned by TrackerHelper. The casts assume that
 * tracker is an app.stats.EventLogger whose store is an app.logging.EventLogger.
 */
public class AnalyticsLogger
{
    public static void installCrashHandler(Context context)
    {
        Context applicationContext = context.getApplicationContext();
        // The listener is bound to the application context rather than the caller's, so the crash
        // reporter does not hold a short-lived activity.
        TrackerHelper.Listener crashListener = new TrackerInit.ContextListener(applicationContext);
        // Called only for its side effect of creating the shared tracker; the returned instance is
        // discarded.
        TrackerHelper.getInstance(applicationContext);

        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only wrap the current handler once
        if (!(crashHandler instanceof CrashReporter))
        {
            // The reporter keeps the previous default handler, which may be null, in
            // defaultHandler.
            CrashReporter crashLogger = new CrashReporter();
            crashLogger.defaultHandler = crashHandler;
            crashLogger.context = applicationContext.getApplicationContext();
            crashLogger.listener = crashListener;
            Thread.setDefaultUncaughtExceptionHandler(crashLogger);
        }

    }

    public static void logActiveApp(Context context, String cymeRixId)
    {
        logEvent(context, cymeRixId, "ActiveApp", "", "");
    }

    public static void logBackgroundApp(Context context, String cymeRixId)
    {
        logEvent(context, cymeRixId, "BackgroundApp", "", "");
    }

    public static void logCloseApp(Context context, String cymeRixId)
    {
        logEvent(context, cymeRixId, "CloseApp", "", "");
        // Shutdown comes after the log call, so the CloseApp event is handed to the tracker before
        // it stops.
        TrackerHelper.shutdown();
    }

    public static void logDebug(Context context, String tag, String message)
    {
        // Debug messages take the error path with level 3 and no exception, so the message is
        // reported unchanged.
        logError(context, 3, tag, message, null);
    }



    /**
     * Appends exception details before reporting: message "save failed" with an exception that has
     * a cause becomes "save failed, exception:<ex>, cause:<cause>", without a cause just "save
     * failed, exception:<ex>"; a null exception sends the message as is.
     */
    public static void logError(Context context, int level, String tag, String message, Exception ex)
    {
        AnalyticsService t = TrackerHelper.getInstance(context);
        if (ex != null)
        {
            Throwable cause = ex.getCause();
            if (cause != null)
            {
                message = message + ", exception:" + ex.toString() + ", cause:" + cause.toString();
                ((EventLogger) t).reportTyped(tag, level, message);
            }
            else
            {
                message = message + ", exception:" + ex.toString();
                ((EventLogger) t).reportTyped(tag, level, message);
            }
        }
        else
        {
            ((EventLogger) t).reportTyped(tag, level, message);
        }
    }

    public static void logEvent(Context context, String userId, String action, String keyword, String value)
    {
        // Events skip the tracker's own methods and go straight to its store, using the tracker's
        // context rather than the caller's.
        EventLogger t = (EventLogger) TrackerHelper.getInstance(context);
        ((app.logging.EventLogger) t.store).logEvent(t.context, userId, action, keyword, value);
    }

    public static void logEvents(Context context, String category, String[] actions, String[] labels, String[] values)
    {
        // Same as logEventsWithTag with an empty tag.
        AnalyticsService t = TrackerHelper.getInstance(context);
        ((EventLogger) t).logEvent(category, actions, labels, values, "");
    }

    public static void logEventsWithTag(Context context, String category, String[] actions, String[] labels, String[] values, String tag)
    {
        AnalyticsService t = TrackerHelper.getInstance(context);
        ((EventLogger) t).logEvent(category, actions, labels, values, tag);
    }

    /**
     * Inserts a device row, uploads, then logs OpenApp. Location is blanked, and the user id and
     * token are written into the logger's own device record.
     */
    public static void logOpenApp(Context context, String userId, String deviceToken)
    {
        EventLogger t = (EventLogger) TrackerHelper.getInstance(context);
        Context trackerContext = t.context;
        app.logging.EventLogger logger = (app.logging.EventLogger) t.store;
        // The device record belongs to the logger and is changed in place, so the blanked location
        // and the new user id and token stay on it after this call.
        ErrorLogRecord info = logger.deviceInfo;
        info.latitude = "";
        info.longitude = "";
        info.cymeRixId = userId;
        info.deviceToken = deviceToken;
        ChatTable table = new LogCleaner(trackerContext, 2);
        ContentValues values = new ContentValues();
        // Locale.US keeps digits and separators fixed whatever the device locale; Z appends the
        // numeric offset of the default time zone, for example +0200.
        values.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        values.put("uuid", info.uuid);
        values.put("campuserid", info.cymeRixId);
        values.put("appname", info.appName);
        values.put("appplatform", info.appPlatform);
        values.put("appversion", info.appVersion);
        values.put("appbuildversion", info.appBuildVersion);
        values.put("apposversion", info.appOsVersion);
        values.put("phonebrand", info.phoneBrand);
        values.put("phonemodel", info.phoneModel);
        values.put("devicetoken", info.deviceToken);
        values.put("longitude", info.longitude);
        values.put("latitude", info.latitude);
        // The row is inserted before the flush is scheduled, so the scheduled upload can include
        // it.
        table.insert2(values);
        logger.scheduleFlush(trackerContext);
        ((app.logging.EventLogger) t.store).logEvent(t.context, userId, "OpenApp", "", "");
    }
    public static void logOpenView(Context context, String userId, String view)
    {
        // The view name travels in the keyword slot, with an empty value.
        logEvent(context, userId, "OpenView", view, "");
    }


}

/*
 * Checks the crash and error-log path under Robolectric: a crash passed to the default uncaught
 * handler must end up as a row in the log server's ErrorLogMulti table, and sent rows must be
 * cleaned out once more than a hundred pile up. Each test starts with no sender, TrackerHelper or
 * TrackerDbHelper instance, because newProcess clears these static singletons first. Results
 * arrive asynchronously, so the tests poll: received scans the server table while idling the main
 * looper, and closed waits until the sender has cleared its own instance. In the second test, the
 * second closing builds on the 61 rows left by the first.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.LauncherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.logging.ErrorLogSender;
import app.tracker.log.LogCleaner;
import app.tracker.log.TrackerDbHelper;
import app.ui.AnalyticsLogger;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** As in a new process: no tracker, log database or log sender yet. */
    @Before
    public void newProcess() {
        // A sender still held from an earlier test is cancelled before its reference is dropped.
        if (ErrorLogSender.instance != null) {
            ErrorLogSender.instance.cancel();
        }
        ErrorLogSender.instance = null;
        TrackerHelper.instance = null;
        TrackerDbHelper.instance = null;
    }

    /** The error row the log server received with this message, waiting for it up to 10 s. */
    static JSONObject received(String message) throws Exception {
        // Polls up to 100 times with a 100 ms sleep, which gives the 10 s, and rescans the whole
        // table on every pass. The match is by contains, so a message also matches any longer
        // message that holds it. Idling the main looper between passes lets work posted to it run.
        for (int i = 0; i < 100; i++) {
            JSONArray rows = StandInServer.running.table("ErrorLogMulti");
            for (int j = 0; j < rows.length(); j++) {
                if (rows.getJSONObject(j).optString("LogMessage").contains(message)) {
                    return rows.getJSONObject(j);
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    long errorRows(String where) {
        // Counts the rows matching the raw where text, with no selection arguments.
        return new LogCleaner(app, 0).countWhere(where, null);
    }

    @Test
    public void aCrashIsStoredAndSentToTheLogServer() throws Exception {
        // This no-op handler plays the platform's handler. Launching the app installs the app's
        // own handler over it, and after handling the crash that handler must make this one the
        // default again.
        Thread.UncaughtExceptionHandler platform = (thread, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(platform);
        Host host = new Host();
        host.launch(LauncherActivity.class);

        // The crash goes through whichever handler is the default now, on the test thread, as the
        // runtime would deliver it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom-j31"));
        assertSame(platform, Thread.getDefaultUncaughtExceptionHandler());

        // The report service is left to an alarm 3 s later: the host fires it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's saved intent is pulled out of its PendingIntent and started directly, so the
        // test never waits the 3 s.
        host.startService(shadowOf(alarm.operation).getSavedIntent());

        JSONObject row = received("boom-j31");
        assertNotNull(row);
        // "0" is the level 0 that ErrorReportService stores for a crash report.
        assertEquals("0", row.getString("ErrorType"));
        assertTrue(row.getString("LogMessage").contains("Stack :"));
        assertEquals(app.getPackageName(), row.getString("APPName"));
    }

    @Test
    public void sentLogsAreCleanedOutOnceMoreThanAHundredPileUp() throws Exception {
        new Host();
        // The helper is cast to reach the app's own log database, so the seeded rows sit beside
        // the real errors.
        SQLiteDatabase db = ((TrackerDbHelper) new LogCleaner(app, 0).helper).getWritableDatabase();
        ContentValues sent = new ContentValues();
        // All seeded rows share one fixed createdate and are already marked as sent, so the last
        // check can find exactly these rows by their date.
        sent.put("createdate", "2026-01-01 08:00:00.000+0000");
        sent.put("sendstate", "Y");
        // 60 sent rows, plus the closing's own error, make 61, which is below the threshold for
        // cleaning.
        for (int i = 0; i < 60; i++) {
            db.insert("errorlog", null, sent);
        }

        // At closing, the pending error is sent; 61 sent rows are kept.
        AnalyticsLogger.logError(app, 1, "", "first-close", null);
        AnalyticsLogger.logCloseApp(app, "");
        assertNotNull(received("first-close"));
        // Once all is sent, the sender closes the log database and shuts down.
        closed();
        // 60 seeded rows plus first-close make 61, all marked Y with none pending, and nothing is
        // removed because 61 is not past a hundred.
        assertEquals(0, errorRows("sendstate is null or sendstate <> 'Y'"));
        assertEquals(61, errorRows("sendstate = 'Y'"));

        // Past a hundred, the sent rows go.
        db = ((TrackerDbHelper) new LogCleaner(app, 0).helper).getWritableDatabase();
        // 40 more bring the sent rows to 101, and second-close makes 102, past a hundred.
        for (int i = 0; i < 40; i++) {
            db.insert("errorlog", null, sent);
        }
        AnalyticsLogger.logError(app, 1, "", "second-close", null);
        AnalyticsLogger.logCloseApp(app, "");
        assertNotNull(received("second-close"));
        closed();
        // Only the seeded rows are checked here, by their fixed date; the rows of the two closing
        // errors are not.
        assertEquals(0, errorRows("createdate = '2026-01-01 08:00:00.000+0000'"));
    }

    /** Waits for the sender to shut down and the closing's last upload task to end. */
    static void closed() throws InterruptedException {
        waitFor(() -> ErrorLogSender.instance == null);
        // After the instance clears, a fixed 900 ms pause gives the closing's last task time to
        // end. This is a timing allowance, not a signal from that task.
        Thread.sleep(900);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after about 10 s; the caller then goes on, and its assertions fail
        // instead.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}

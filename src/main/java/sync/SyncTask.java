/*
 * A one-shot TimerTask that owns its Timer. schedule creates the timer and queues this task. run
 * uploads through the shared ErrorLogSender, if one exists, trims the log table of its kind, and
 * then cancels the timer so its thread ends. Each instance can be scheduled only once, because a
 * TimerTask cannot be queued twice.
 */
package sync;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import app.logging.ErrorLogSender;
import app.logging.LogUploadTask;
import app.tracker.log.LogCleaner;

/**
 * One-off upload of the pending tracker logs at closing, run on its own timer thread after a
 * delay: the log sender's own LogUploadTask does the upload, then the table of this kind
 * (LogCleaner: 0 errorlog, 1 historylog, 2 openapplog) is cleaned of old sent rows.
 */
public class SyncTask extends TimerTask {
    /** Sent rows kept in each log table before they are cleaned out. */
    public static final int KEEP_SENT = 100;

    public final Context context;
    public final int kind;
    private Timer timer;

    public SyncTask(Context context, int kind) {
        // Keeps the application context, so a pending upload does not hold an activity.
        this.context = context.getApplicationContext();
        this.kind = kind;
    }

    /**
     * Runs the upload once, delayMs from now.
     */
    public void schedule(long delayMs) {
        // A new Timer per call gives each task its own background thread.
        timer = new Timer("SyncTask-" + kind);
        timer.schedule(this, delayMs);
    }

    @Override
    public void run() {
        try {
            // One run at a time: the tasks of the three kinds may fire together, and an upload
            // that finds nothing left closes the log database.
            synchronized (SyncTask.class) {
                ErrorLogSender sender = ErrorLogSender.instance;
                if (sender != null) {
                    // Called with run rather than started, so the cleanup below waits until the
                    // upload is over.
                    new LogUploadTask(sender).run();
                }
                // Sent rows are kept until more than KEEP_SENT pile up; then LogCleaner drops them.
                new LogCleaner(context, kind).cleanOldLogs(KEEP_SENT);
            }
        } catch (RuntimeException e) {
            // A failure is only printed; the finally still stops the timer.
            e.printStackTrace();
        } finally {
            // Ends the timer thread once this single run is over.
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}

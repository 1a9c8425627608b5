package report;

import android.content.Context;

import app.logging.ErrorLogSender;
import app.stats.EventLogger;

import java.util.Objects;

import sync.SyncTask;

public class TrackerHelper {
    public static AnalyticsService instance;

    /**
     * Has no methods; CrashReporter casts it to TrackerInit.ContextListener, so implementations
     * must be of that type.
     */
    public interface Listener {

    }

    public static AnalyticsService getInstance(Context context) {

        if (instance == null) {
            // Built once and reused until shutdown clears it.
            instance = new EventLogger(context);
        }
        return instance;
    }

    public static void shutdown() {
        AnalyticsService service = instance;
        if (service != null) {
            // Instance must be an EventLogger, or this cast throws.
            EventLogger logger = (EventLogger) service;
            logger.context = null;
            // Throws NullPointerException when the store is null, before any sync task is
            // scheduled.
            Objects.requireNonNull(logger.store);
            ErrorLogSender manager = ErrorLogSender.instance;
            if (manager != null) {
                Context context = manager.context;
                if (context != null) {
                    new SyncTask(context, 2).schedule(100);
                    new SyncTask(ErrorLogSender.instance.context, 1).schedule(800);
                    new SyncTask(ErrorLogSender.instance.context, 0).schedule(100);
                }
                // Set whenever a sender exists, even when its context is null: the sender then
                // skips failed rows and stops once a tick has nothing to send.
                ErrorLogSender.instance.retryFailed = true;
            }
            // The next getInstance call builds a fresh EventLogger.
            instance = null;
        }
    }
}

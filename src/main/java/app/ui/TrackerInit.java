/*
 * Holds setup types as nested classes; the only one here, ContextListener, just carries a Context.
 */
package app.ui;

import android.content.Context;

import report.TrackerHelper;

/**
 * Types used when the tracker and crash handler are set up.
 */
public class TrackerInit {

    /**
     * Listener carrying the application context, from which CrashReporter reads the current user.
     */
    public static class ContextListener implements TrackerHelper.Listener {
        /**
         * Kept exactly as passed, and left public and non-final so readers such as CrashReporter
         * can reach it.
         */
        public Context context;

        public ContextListener(Context context) {
            this.context = context;
        }
    }
}

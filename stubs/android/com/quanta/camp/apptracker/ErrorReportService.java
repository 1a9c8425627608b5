package com.quanta.camp.apptracker;

import android.app.IntentService;
import android.content.Intent;

import report.TrackerHelper;

/**
 * Stand-in for the apptracker library's ErrorReportService (an outside library, not served).
 * Started by CrashReporter after a crash: stores the "Report" extra as a Fatal errorlog row for
 * the "UserId" extra, which queues it for upload.
 */
public class ErrorReportService extends IntentService {

    public ErrorReportService() {
        super("ErrorReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String report = intent.getStringExtra("Report");
        if (report == null) {
            return;
        }
        String userId = intent.getStringExtra("UserId");
        if (userId == null) {
            userId = "";
        }
        // Level 0 is LogLevel.Fatal.
        TrackerHelper.getInstance(getApplicationContext()).reportTyped(userId, 0, report);
    }
}

/*
 * Lays out the report text and a send button. A click disables the button and builds an
 * ErrorReporter request that carries the app name, version, device description and the report
 * itself. ErrorReportPresenter receives the outcome.
 */
package com.syriza.cmp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.errorreport.ErrorReportPresenter;
import app.report.ErrorReporter;

/**
 * Shows a crash report (the "Report" extra) and sends it to the error log API when the user asks;
 * ErrorReporter then says how it went and ends the process.
 */
public class ErrorReporterActivity extends Activity {
    public String report;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_reporter);
        // A missing extra leaves report null; the text view then shows nothing and ErrorLog is
        // sent as null.
        report = getIntent().getStringExtra("Report");
        ((TextView) findViewById(R.id.error_report_text)).setText(report);
        findViewById(R.id.error_report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first keeps repeated taps from sending the report more than
                // once.
                v.setEnabled(false);
                sendReport();
            }
        });
    }

    public void sendReport() {
        // If the package info cannot be found, the version is sent as an empty string.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ErrorReporter reporter = new ErrorReporter(this, getPackageName(), version,
                Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        reporter.reportCallback = new ErrorReportPresenter(this);
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("AppName", reporter.appName));
        params.add(new Pair<>("AppVersion", reporter.appVersion));
        params.add(new Pair<>("DeviceInfo", reporter.deviceInfo));
        params.add(new Pair<>("ErrorLog", report));
        reporter.sendJsonRequest(params, null, null);
    }
}

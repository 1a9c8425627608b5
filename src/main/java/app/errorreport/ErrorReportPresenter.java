/*
 * Implements ErrorReporter.ReportCallback; instances are constructed from an ErrorReporterActivity
 * passed as the only constructor argument.
 */
package app.errorreport;

import com.syriza.cmp.ErrorReporterActivity;

import app.report.ErrorReporter;

public class ErrorReportPresenter implements ErrorReporter.ReportCallback {

    public ErrorReportPresenter(final ErrorReporterActivity activity) {


    }
}

/*
 * Sends an error log to the ErrorLog endpoint under the API-4 base URL. When a ReportCallback is
 * attached, it shows a success or failure toast once the reply arrives and then ends the process.
 */
package app.report;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

public class ErrorReporter extends ApiRequest {

    public Context appContext;
    public String appName;
    public String appVersion;
    public String deviceInfo;

    /**
     * Only checked for null: with no callback the reply is ignored and the app keeps running.
     */
    public ReportCallback reportCallback;

    public interface ReportCallback {
    }

    public ErrorReporter(final Context context,  String appName, String appVersion, String deviceInfo) {
        super(context, getApiUrl4(context), "CMPAPI_Extension/ErrorLog/ErrorLog" );
        this.appContext = context;
        this.appName = appName;
        this.appVersion = appVersion;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {

        if (reportCallback != null) {
            int statusCode = 0;
            if (response != null) statusCode = response.first;
            // A null response leaves statusCode at 0, so it counts as a failure; only exactly 200
            // counts as success.
            if (statusCode == 200) {
                Toast.makeText(appContext, R.string.report_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(appContext, R.string.report_failed, Toast.LENGTH_SHORT).show();
            }
            // the app is terminated once the report has been sent
            System.exit(100);
        }


    }

}

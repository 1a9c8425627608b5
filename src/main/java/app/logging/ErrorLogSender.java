/*
 * Uploads pending client error-log rows from the local errorlog table to a remote HTTP endpoint in
 * batches of up to 30, and records each row's outcome in its sendstate column. sendErrorLogs reads
 * a batch through a LogCleaner-backed table and marks those rows 'I' while the request runs. It
 * posts them as a JSON array with an API key header, then sets them to 'Y' on an accepted reply or
 * 'N' otherwise. It reads its context and retry flag from the static instance rather than from the
 * receiver, so instance must be assigned before the call.
 */
package app.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.h0_2;

import com.syriza.cmp.freecall.R;

import api.ApiResponse;

import app.chat.db.ChatTable;
import app.chat.db.ContentValuesUtil;
import app.chat.db.SqlStringUtil;
import app.tracker.log.LogCleaner;
import app.tracker.log.LogUtils;
import app.tracker.log.TrackerDbHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogSender extends Timer {

    /**
     * sendErrorLogs reads its context and retryFailed from this shared sender; nothing in this
     * class assigns it.
     */
    public static ErrorLogSender instance;
    public boolean busy;
    /**
     * Chooses the batch query: false also takes rows already marked 'N', while true takes only
     * rows never attempted (sendstate null).
     */
    public boolean retryFailed;
    public boolean sending;
    public Context context;

    /**
     * Returns false only when no row was found (null or empty cursor); otherwise it makes one
     * upload attempt and returns true whether or not the server accepted it, so true means a batch
     * was processed, not delivered.
     */
    public final boolean sendErrorLogs() {
        ChatTable chatTable = new LogCleaner(instance.context, 0);
        h0_2[] entries = null;
        // Ordering by _id with limit 30 takes the oldest rows first; rows left at 'I' match
        // neither query, so they are not selected again.
        String sql = !instance.retryFailed ? "select * from errorlog where sendstate is null or sendstate = 'N' order by _id limit 30" : "select * from errorlog where sendstate is null order by _id limit 30";
        Cursor cursor = ((TrackerDbHelper) chatTable.helper).getReadableDatabase().rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                List<h0_2> list = new ArrayList<>();
                do {
                    // Each entry holds the record in a, the error type (column 5) in b and the
                    // message (column 6) in c; the JSON loop below reads them back from the same
                    // slots.
                    h0_2 entry = new h0_2(1);
                    ErrorLogRecord logRecord = new ErrorLogRecord();
                    logRecord.id = cursor.getInt(0);
                    logRecord.createDate = cursor.getString(1);
                    logRecord.uuid = cursor.getString(3);
                    logRecord.cymeRixId = cursor.getString(4);
                    logRecord.appName = cursor.getString(7);
                    logRecord.appPlatform = cursor.getString(8);
                    logRecord.appVersion = cursor.getString(9);
                    logRecord.appBuildVersion = cursor.getString(10);
                    logRecord.appOsVersion = cursor.getString(11);
                    logRecord.phoneBrand = cursor.getString(12);
                    logRecord.phoneModel = cursor.getString(13);
                    logRecord.longitude = cursor.getString(14);
                    logRecord.latitude = cursor.getString(15);
                    String errorType = cursor.getString(5);
                    entry.b = errorType;
                    String logMessage = cursor.getString(6);
                    entry.c = logMessage;
                    entry.a = logRecord;
                    list.add(entry);
                } while (cursor.moveToNext());
                entries = new h0_2[list.size()];
                list.toArray(entries);
            }
            cursor.close();
        }

        if (entries == null) {
            return false;
        }

        int i;
        // Setting sendstate to 'I' before the network call keeps these rows out of both selection
        // queries, so a call made during the upload does not pick up the same batch.
        if (entries.length > 0) {
            // mark the selected rows as in progress
            StringBuilder clause = new StringBuilder();
            i = 0;
            while (i < entries.length) {
                if (i > 0) {
                    clause.append(" OR ");
                }
                SqlStringUtil.appendAll(clause, "(", "_id", " = ");
                // The loop advances only through appendPair's returned index; each row adds '(',
                // '_id', ' = ', then its id and ')', with ' OR ' between rows.
                i = LogUtils.appendPair(clause, ((ErrorLogRecord) entries[i].a).id, ")", i, 1);
            }
            chatTable.update2(ContentValuesUtil.createValues("sendstate", "I"), clause.toString(), null);
        }
        String url = instance.context.getString(R.string.apptracker_api_url_clientlog) + "ClientLog/ErrorLogMulti";
        String password = instance.context.getString(R.string.apptracker_api_url_key_clientlog);
        JSONArray array = new JSONArray();
        // A JSONException ends this loop and leaves the array with only the records added so far;
        // the request is still sent, and every selected row receives the same final state.
        try {
            h0_2[] entryArr = entries;
            for (h0_2 entry2 : entryArr) {
                ErrorLogRecord r = (ErrorLogRecord) entry2.a;
                JSONObject object = new JSONObject();
                object.put("UUID", r.uuid);
                object.put("CymeRixId", r.cymeRixId);
                object.put("APPName", r.appName);
                object.put("APPPlatform", r.appPlatform);
                object.put("APPVersion", r.appVersion);
                object.put("APPBuildVersion", r.appBuildVersion);
                object.put("APPOSVersion", r.appOsVersion);
                object.put("PhoneBrand", r.phoneBrand);
                object.put("PhoneModel", r.phoneModel);
                object.put("Longitude", r.longitude);
                object.put("Latitude", r.latitude);
                object.put("CreateDate", r.createDate);
                object.put("ErrorType", (String) entry2.b);
                object.put("LogMessage", (String) entry2.c);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = array.toString();
        boolean sent;
        String response;

        HttpURLConnection urlConnection = null;
        InputStream resStream = null;
        try {
            try {
                URL currentURL = new URL(url);
                urlConnection = (HttpURLConnection) currentURL.openConnection();
                // Waits up to 10 s to connect and up to 60 s for each read.
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                urlConnection.setRequestProperty("x-api-key", password);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // Content-Length is the UTF-8 byte count, not body.length(): a body of five ASCII
                // characters plus one 'é' has 6 chars but 7 bytes.
                byte[] r = body.getBytes("UTF-8");
                urlConnection.setFixedLengthStreamingMode(r.length);
                BufferedOutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                outputStream.write(r);
                outputStream.flush();
                outputStream.close();
                // HttpURLConnection's getInputStream throws for error statuses such as 4xx and
                // 5xx, so those end in the outer catch with sent set to false.
                resStream = urlConnection.getInputStream();
                int responseCode = urlConnection.getResponseCode();
                response = "";
                StringBuilder strBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(resStream));
                // A read failure is swallowed and leaves response as the empty string, which is
                // still handed to ApiResponse.
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        strBuilder.append(line);
                    }
                    response = strBuilder.toString();
                } catch (IOException e2) {
                }
                if (responseCode == 200) {
                    try {
                        // Delivery counts as successful only on HTTP 200 with status "0" in the
                        // parsed reply; a parse failure counts as a failed send.
                        sent = "0".equals((String) new ApiResponse(response, "1").status);
                    } catch (Exception e3) {
                        sent = false;
                    }
                } else {
                    sent = false;
                }
            } catch (Exception e) {
                InputStream errStream = urlConnection.getErrorStream();
                if (errStream != null) {
                    try {
                        errStream.close();
                    } catch (IOException e2) {
                    }
                }
                sent = false;
            }
        } finally {
            // The response stream and the connection are released here on both the success and the
            // failure path.
            if (resStream != null) {
                try {
                    resStream.close();
                } catch (IOException e24) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Rebuilds the same OR clause so the rows marked 'I' above move to 'Y' or 'N'; an 'N' row
        // is selected again only while retryFailed is false.
        if (entries.length > 0) {
            // store the send result for the selected rows
            int i2;
            ContentValues values2;
            StringBuilder clause2 = new StringBuilder();
            i2 = 0;
            while (i2 < entries.length) {
                if (i2 > 0) {
                    clause2.append(" OR ");
                }
                SqlStringUtil.appendAll(clause2, "(", "_id", " = ");
                i2 = LogUtils.appendPair(clause2, ((ErrorLogRecord) entries[i2].a).id, ")", i2, 1);
            }
            values2 = new ContentValues();
            String str = "sendstate";
            String sendState;
            if (sent) {
                sendState = "Y";
            } else {
                sendState = "N";
            }
            values2.put(str, sendState);
            chatTable.update2(values2, clause2.toString(), null);
        }
        return true;
    }

    /**
     * Starts with all three flags false and keeps the given context; it does not set the static
     * instance.
     */
    public ErrorLogSender(Context context) {
        super();
        this.busy = false;
        this.retryFailed = false;
        this.sending = false;
        this.context = context;
    }
}

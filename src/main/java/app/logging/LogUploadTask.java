/*
 * Uploads stored tracker logs on each timer tick while the device has a connected network. It
 * reads up to 30 pending rows from the open-app log table and then from the history log table,
 * builds a JSON array from each batch, and POSTs it to the client-log API. Each row's sendstate is
 * set to 'I' before the request and then to 'Y' or 'N', depending on whether the server answered
 * HTTP 200 with status "0". The owner's sending flag keeps ticks from overlapping, and the owner's
 * sendErrorLogs is called after both tables. If nothing was attempted and the shared
 * ErrorLogSender has retryFailed set, the task either clears busy for one more tick or closes the
 * tracker database and cancels the sender.
 */
package app.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syriza.cmp.freecall.R;

import api.ApiResponse;

import app.chat.db.ChatTable;
import app.chat.db.ContentValuesUtil;
import app.chat.db.SqlStringUtil;
import app.tracker.log.LogCleaner;
import app.tracker.log.LogUtils;
import app.tracker.log.TrackerDbHelper;

import model.HistoryLogEntry;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer task tied to one ErrorLogSender. It reads the sending flag and sendErrorLogs from owner,
 * but reads context, retryFailed and busy from the static ErrorLogSender.instance, which it looks
 * up again at each step.
 */
public class LogUploadTask extends TimerTask {
    /**
     * Supplies the sending flag that blocks overlapping runs, and the sendErrorLogs call whose
     * result is combined with the two table uploads.
     */
    public final ErrorLogSender owner;

    public LogUploadTask(ErrorLogSender errorLogSender) {
        this.owner = errorLogSender;
    }

    @Override
    public void run() {
        // A previous run sets sending before its first query and clears it after sendErrorLogs
        // returns, so a tick that arrives in between does nothing.
        if (owner.sending) {
            return;
        }
        ErrorLogSender errorLogSender = ErrorLogSender.instance;
        boolean connected = false;
        if (errorLogSender != null && errorLogSender.context != null) {
            // The connectivity system service reports the active network. If there is no instance,
            // no context or no active network, connected stays false, and the tick goes straight
            // to the idle and shutdown checks at the end.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) errorLogSender.context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                connected = activeNetworkInfo.isConnected();
            }
        }
        // Ends true only when at least one table produced a batch, or sendErrorLogs returned true.
        boolean sent = false;
        if (connected) {
            ErrorLogSender current = ErrorLogSender.instance;
            if (current != null && current.context != null) {
                owner.sending = true;

                // Open-app logs
                ChatTable openAppTable = new LogCleaner(current.context, 2);
                // With retryFailed set, only rows never attempted (sendstate null) are chosen.
                // Otherwise rows marked 'N' by an earlier failed upload are chosen too. The _id
                // order and the limit of 30 give the oldest 30 pending rows per tick.
                String openAppQuery = ErrorLogSender.instance.retryFailed ? "select * from openapplog where sendstate is null order by _id limit 30" : "select * from openapplog where sendstate is null or sendstate = 'N' order by _id limit 30";
                Cursor openAppCursor = ((TrackerDbHelper) openAppTable.helper).getReadableDatabase().rawQuery(openAppQuery, null);
                ErrorLogRecord[] records = null;
                if (openAppCursor != null) {
                    if (openAppCursor.moveToFirst()) {
                        ArrayList<ErrorLogRecord> recordList = new ArrayList<>();
                        do {
                            ErrorLogRecord record = new ErrorLogRecord();
                            // Values are read by column position from select *, so the table's
                            // column order must match: 0 is _id, 1 is the create date, 2 is not
                            // read, and 3 to 14 fill the remaining fields.
                            record.id = openAppCursor.getInt(0);
                            record.createDate = openAppCursor.getString(1);
                            record.uuid = openAppCursor.getString(3);
                            record.cymeRixId = openAppCursor.getString(4);
                            record.appName = openAppCursor.getString(5);
                            record.appPlatform = openAppCursor.getString(6);
                            record.appVersion = openAppCursor.getString(7);
                            record.appBuildVersion = openAppCursor.getString(8);
                            record.appOsVersion = openAppCursor.getString(9);
                            record.phoneBrand = openAppCursor.getString(10);
                            record.phoneModel = openAppCursor.getString(11);
                            record.deviceToken = openAppCursor.getString(12);
                            record.longitude = openAppCursor.getString(13);
                            record.latitude = openAppCursor.getString(14);
                            recordList.add(record);
                        } while (openAppCursor.moveToNext());
                        // records stays null when the cursor has no rows, so the whole upload
                        // block is skipped and openAppLogsSent stays false.
                        records = new ErrorLogRecord[recordList.size()];
                        recordList.toArray(records);
                    }
                    openAppCursor.close();
                }
                boolean openAppLogsSent = false;
                if (records != null) {
                    // Mark the batch as in progress before uploading
                    if (records.length > 0) {
                        StringBuilder selection = new StringBuilder();
                        // The selection is built piece by piece. For each row "(", "_id" and " = "
                        // are appended, then LogUtils.appendPair receives the row id, ")", the
                        // current index and 1, and its return value becomes the next index. " OR "
                        // goes between rows, so ids 5 and 6 are both covered by one where clause.
                        for (int i = 0; i < records.length; i = LogUtils.appendPair(selection, records[i].id, ")", i, 1)) {
                            if (i > 0) {
                                selection.append(" OR ");
                            }
                            SqlStringUtil.appendAll(selection, "(", "_id", " = ");
                        }
                        // The batch is marked 'I' before the request, so rows being uploaded no
                        // longer match either 'null' or 'N' in the query.
                        openAppTable.update2(ContentValuesUtil.createValues("sendstate", "I"), selection.toString(), null);
                    }
                    Context context = ErrorLogSender.instance.context;
                    // The endpoint is a base URL from resources with "ClientLog/OpenAppLogMulti"
                    // appended. The API key, also from resources, travels in the x-api-key header.
                    String url = context.getString(R.string.apptracker_api_url_clientlog) + "ClientLog/OpenAppLogMulti";
                    String apiKey = context.getString(R.string.apptracker_api_url_key_clientlog);
                    Context appContext = ErrorLogSender.instance.context;
                    JSONArray jsonArray = new JSONArray();
                    // org.json drops a key when put receives null, so empty columns are left out
                    // of the object. If put throws, the loop stops, and the objects already added
                    // are still posted.
                    try {
                        for (ErrorLogRecord record : records) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("UUID", record.uuid);
                            jsonObject.put("CymeRixId", record.cymeRixId);
                            jsonObject.put("APPName", record.appName);
                            jsonObject.put("APPPlatform", record.appPlatform);
                            jsonObject.put("APPVersion", record.appVersion);
                            jsonObject.put("APPBuildVersion", record.appBuildVersion);
                            jsonObject.put("APPOSVersion", record.appOsVersion);
                            jsonObject.put("PhoneBrand", record.phoneBrand);
                            jsonObject.put("PhoneModel", record.phoneModel);
                            jsonObject.put("DeviceToken", record.deviceToken);
                            jsonObject.put("Longitude", record.longitude);
                            jsonObject.put("Latitude", record.latitude);
                            jsonObject.put("CreateDate", record.createDate);
                            jsonArray.put(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String body = jsonArray.toString();
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    boolean success;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        // Allows 10 seconds to connect and 60 seconds to read the response.
                        connection.setReadTimeout(60000);
                        connection.setConnectTimeout(10000);
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestProperty("Accept-Charset", "utf-8");
                        connection.setRequestProperty("x-api-key", apiKey);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        byte[] bytes = body.getBytes("UTF-8");
                        // The fixed length is the UTF-8 byte count, not the character count. The
                        // two differ once the body holds non-ASCII text.
                        connection.setFixedLengthStreamingMode(bytes.length);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                        bufferedOutputStream.write(bytes);
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        // HttpURLConnection throws from getInputStream for statuses of 400 and
                        // above, so those responses go to the catch block. The 200 check below
                        // handles the other non-200 codes.
                        inputStream = connection.getInputStream();
                        int responseCode = connection.getResponseCode();
                        String response = "";
                        StringBuilder responseBuilder = new StringBuilder();
                        // Response lines are joined without line breaks before parsing.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        try {
                            while (true) {
                                String line = bufferedReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                responseBuilder.append(line);
                            }
                            response = responseBuilder.toString();
                        } catch (IOException ignored) {
                        }
                        if (responseCode == 200) {
                            try {
                                // The body is parsed with ApiResponse together with "1", and only
                                // a status of "0" counts as success. Any exception during parsing
                                // is treated as a failed upload.
                                success = "0".equals(new ApiResponse(response, "1").status);
                            } catch (Exception e) {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } catch (Exception e) {
                        // On failure the error stream is closed if one exists, and the batch is
                        // marked as failed.
                        InputStream errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            try {
                                errorStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        success = false;
                    } finally {
                        // Runs on both paths, closing the response stream and disconnecting the
                        // connection.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Rebuilds the same id selection and writes 'Y' on success or 'N' on failure.
                    // Without retryFailed, 'N' rows are picked up again on a later tick.
                    if (records.length > 0) {
                        StringBuilder selection = new StringBuilder();
                        for (int i = 0; i < records.length; i = LogUtils.appendPair(selection, records[i].id, ")", i, 1)) {
                            if (i > 0) {
                                selection.append(" OR ");
                            }
                            SqlStringUtil.appendAll(selection, "(", "_id", " = ");
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("sendstate", success ? "Y" : "N");
                        openAppTable.update2(contentValues, selection.toString(), null);
                    }
                    // Set once a batch was attempted, whatever the outcome, so sent means
                    // "something was tried", not "something succeeded".
                    openAppLogsSent = true;
                }

                // History logs
                ChatTable historyTable = new LogCleaner(ErrorLogSender.instance.context, 1);
                // Same selection rule as the open-app query: null only with retryFailed, null or
                // 'N' otherwise, oldest 30 by _id.
                String historyQuery = ErrorLogSender.instance.retryFailed ? "select * from historylog where sendstate is null order by _id limit 30" : "select * from historylog where sendstate is null or sendstate = 'N' order by _id limit 30";
                Cursor historyCursor = ((TrackerDbHelper) historyTable.helper).getReadableDatabase().rawQuery(historyQuery, null);
                HistoryLogEntry[] entries = null;
                if (historyCursor != null) {
                    if (historyCursor.moveToFirst()) {
                        ArrayList<HistoryLogEntry> entryList = new ArrayList<>();
                        do {
                            HistoryLogEntry historyLogEntry = new HistoryLogEntry();
                            ErrorLogRecord record = new ErrorLogRecord();
                            // Only the first six columns fill the shared record. Columns 7 to 11
                            // become events, 12 to 16 actions, 17 to 21 tags, and 22 the extra
                            // data string.
                            record.id = historyCursor.getInt(0);
                            record.createDate = historyCursor.getString(1);
                            record.uuid = historyCursor.getString(3);
                            record.cymeRixId = historyCursor.getString(4);
                            record.appName = historyCursor.getString(5);
                            record.appPlatform = historyCursor.getString(6);
                            String[] events = {historyCursor.getString(7), historyCursor.getString(8), historyCursor.getString(9), historyCursor.getString(10), historyCursor.getString(11)};
                            String[] actions = {historyCursor.getString(12), historyCursor.getString(13), historyCursor.getString(14), historyCursor.getString(15), historyCursor.getString(16)};
                            String[] tags = {historyCursor.getString(17), historyCursor.getString(18), historyCursor.getString(19), historyCursor.getString(20), historyCursor.getString(21)};
                            historyLogEntry.events = events;
                            historyLogEntry.actions = actions;
                            historyLogEntry.tags = tags;
                            historyLogEntry.otherData = historyCursor.getString(22);
                            historyLogEntry.record = record;
                            entryList.add(historyLogEntry);
                        } while (historyCursor.moveToNext());
                        // Stays null on an empty cursor, which skips the upload and leaves
                        // historyLogsSent false.
                        entries = new HistoryLogEntry[entryList.size()];
                        entryList.toArray(entries);
                    }
                    historyCursor.close();
                }
                boolean historyLogsSent = false;
                if (entries != null) {
                    // Mark the batch as in progress before uploading
                    if (entries.length > 0) {
                        StringBuilder selection = new StringBuilder();
                        // Builds the same OR-joined id selection as for the open-app rows, taking
                        // each id from the entry's record.
                        for (int i = 0; i < entries.length; i = LogUtils.appendPair(selection, entries[i].record.id, ")", i, 1)) {
                            if (i > 0) {
                                selection.append(" OR ");
                            }
                            SqlStringUtil.appendAll(selection, "(", "_id", " = ");
                        }
                        // Marks the history batch 'I' before the request, as with the open-app
                        // rows.
                        historyTable.update2(ContentValuesUtil.createValues("sendstate", "I"), selection.toString(), null);
                    }
                    Context context = ErrorLogSender.instance.context;
                    // Same base URL and key as the open-app upload, but with the
                    // "ClientLog/HistoryLogMulti" path.
                    String url = context.getString(R.string.apptracker_api_url_clientlog) + "ClientLog/HistoryLogMulti";
                    String apiKey = context.getString(R.string.apptracker_api_url_key_clientlog);
                    Context appContext = ErrorLogSender.instance.context;
                    JSONArray jsonArray = new JSONArray();
                    try {
                        for (HistoryLogEntry historyLogEntry : entries) {
                            ErrorLogRecord record = historyLogEntry.record;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("UUID", record.uuid);
                            jsonObject.put("CymeRixId", record.cymeRixId);
                            jsonObject.put("APPName", record.appName);
                            jsonObject.put("APPPlatform", record.appPlatform);
                            String[] events = historyLogEntry.events;
                            // Arrays built above always hold five values, so for them every length
                            // guard passes and the keys Event1 to Event5 are attempted. Null
                            // values are still dropped by put.
                            if (events != null) {
                                int length = events.length;
                                if (length > 0) {
                                    jsonObject.put("Event1", events[0]);
                                }
                                if (length > 1) {
                                    jsonObject.put("Event2", events[1]);
                                }
                                if (length > 2) {
                                    jsonObject.put("Event3", events[2]);
                                }
                                if (length > 3) {
                                    jsonObject.put("Event4", events[3]);
                                }
                                if (length > 4) {
                                    jsonObject.put("Event5", events[4]);
                                }
                            }
                            String[] actions = historyLogEntry.actions;
                            // Same guarded mapping for actions, producing Action1 to Action5.
                            if (actions != null) {
                                int length = actions.length;
                                if (length > 0) {
                                    jsonObject.put("Action1", actions[0]);
                                }
                                if (length > 1) {
                                    jsonObject.put("Action2", actions[1]);
                                }
                                if (length > 2) {
                                    jsonObject.put("Action3", actions[2]);
                                }
                                if (length > 3) {
                                    jsonObject.put("Action4", actions[3]);
                                }
                                if (length > 4) {
                                    jsonObject.put("Action5", actions[4]);
                                }
                            }
                            String[] tags = historyLogEntry.tags;
                            // Same guarded mapping for tags, producing Tag1 to Tag5.
                            if (tags != null) {
                                int length = tags.length;
                                if (length > 0) {
                                    jsonObject.put("Tag1", tags[0]);
                                }
                                if (length > 1) {
                                    jsonObject.put("Tag2", tags[1]);
                                }
                                if (length > 2) {
                                    jsonObject.put("Tag3", tags[2]);
                                }
                                if (length > 3) {
                                    jsonObject.put("Tag4", tags[3]);
                                }
                                if (length > 4) {
                                    jsonObject.put("Tag5", tags[4]);
                                }
                            }
                            // Like the other fields, OtherData is left out of the object when its
                            // column is null.
                            jsonObject.put("OtherData", historyLogEntry.otherData);
                            jsonObject.put("CreateDate", record.createDate);
                            jsonArray.put(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String body = jsonArray.toString();
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    boolean success;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        // Request setup matches the open-app upload: same timeouts, headers, POST
                        // method and UTF-8 fixed-length body.
                        connection.setReadTimeout(60000);
                        connection.setConnectTimeout(10000);
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestProperty("Accept-Charset", "utf-8");
                        connection.setRequestProperty("x-api-key", apiKey);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        byte[] bytes = body.getBytes("UTF-8");
                        connection.setFixedLengthStreamingMode(bytes.length);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                        bufferedOutputStream.write(bytes);
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        inputStream = connection.getInputStream();
                        int responseCode = connection.getResponseCode();
                        String response = "";
                        StringBuilder responseBuilder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        try {
                            while (true) {
                                String line = bufferedReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                responseBuilder.append(line);
                            }
                            response = responseBuilder.toString();
                        } catch (IOException ignored) {
                        }
                        // Same success rule as before: HTTP 200 and an ApiResponse status of "0".
                        if (responseCode == 200) {
                            try {
                                success = "0".equals(new ApiResponse(response, "1").status);
                            } catch (Exception e) {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } catch (Exception e) {
                        // Failure path for the history upload: the error stream is closed and the
                        // batch counts as failed.
                        InputStream errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            try {
                                errorStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        success = false;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Writes the final 'Y' or 'N' for the history batch over the same ids that
                    // were marked 'I'.
                    if (entries.length > 0) {
                        StringBuilder selection = new StringBuilder();
                        for (int i = 0; i < entries.length; i = LogUtils.appendPair(selection, entries[i].record.id, ")", i, 1)) {
                            if (i > 0) {
                                selection.append(" OR ");
                            }
                            SqlStringUtil.appendAll(selection, "(", "_id", " = ");
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("sendstate", success ? "Y" : "N");
                        historyTable.update2(contentValues, selection.toString(), null);
                    }
                    // As with the open-app logs, this records that a batch was attempted, not that
                    // it succeeded.
                    historyLogsSent = true;
                }
                // The non-short-circuit | makes sendErrorLogs run on every connected tick, even
                // when a table batch was already attempted.
                sent = openAppLogsSent | historyLogsSent | owner.sendErrorLogs();
                // Cleared only after both tables and sendErrorLogs finish, which lets the next
                // tick proceed.
                owner.sending = false;
            }
        }
        // Any attempted upload keeps the sender alive for the next tick.
        if (sent) {
            return;
        }
        ErrorLogSender latest = ErrorLogSender.instance;
        // Without retryFailed, an idle tick changes nothing and the timer keeps firing.
        if (latest == null || !latest.retryFailed) {
            return;
        }
        // busy buys one extra idle tick. If busy is true, the first idle tick clears it and
        // returns, and the next idle tick reaches the shutdown below.
        if (latest.busy) {
            ErrorLogSender.instance.busy = false;
            return;
        }
        // Nothing left to send: release the database and shut the sender down
        SQLiteOpenHelper helper = TrackerDbHelper.instance;
        if (helper != null) {
            helper.close();
            TrackerDbHelper.instance = null;
        }
        ErrorLogSender sender = ErrorLogSender.instance;
        // After the context is cleared, cancel is called on the sender and the shared instance is
        // cleared. A tick that still arrives then finds no instance, sees no connection and
        // returns at the retryFailed check.
        sender.context = null;
        sender.cancel();
        ErrorLogSender.instance = null;
    }
}

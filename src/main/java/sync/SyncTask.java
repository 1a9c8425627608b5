package sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syriza.cmp.freecall.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiResponse;
import app.chat.db.ChatTable;
import app.tracker.log.LogCleaner;
import app.tracker.log.TrackerDbHelper;

/**
 * One-off upload of the pending rows of one tracker log table, run on its own timer thread after
 * a delay. Kinds follow LogCleaner: 0 errorlog, 1 historylog (events), 2 openapplog (device
 * info). Batches of 30 are sent until none is left or one fails.
 */
public class SyncTask extends TimerTask {
    // Table column to JSON key, as the client log API expects
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        String[] pairs = {"createdate", "CreateDate", "uuid", "UUID", "campuserid", "CymeRixId",
                "appname", "APPName", "appplatform", "APPPlatform", "appversion", "APPVersion",
                "appbuildversion", "APPBuildVersion", "apposversion", "APPOSVersion",
                "phonebrand", "PhoneBrand", "phonemodel", "PhoneModel", "devicetoken", "DeviceToken",
                "longitude", "Longitude", "latitude", "Latitude", "errortype", "ErrorType",
                "logmessage", "LogMessage", "otherdata", "OtherData"};
        for (int i = 0; i < pairs.length; i += 2) {
            KEYS.put(pairs[i], pairs[i + 1]);
        }
        for (int i = 1; i <= 5; i++) {
            KEYS.put("event" + i, "Event" + i);
            KEYS.put("action" + i, "Action" + i);
            KEYS.put("tag" + i, "Tag" + i);
        }
    }

    /** Sent rows kept in each log table before they are cleaned out. */
    public static final int KEEP_SENT = 100;

    public final Context context;
    public final int kind;
    private Timer timer;

    public SyncTask(Context context, int kind) {
        this.context = context.getApplicationContext();
        this.kind = kind;
    }

    /**
     * Runs the upload once, delayMs from now.
     */
    public void schedule(long delayMs) {
        timer = new Timer("SyncTask-" + kind);
        timer.schedule(this, delayMs);
    }

    @Override
    public void run() {
        try {
            while (sendBatch()) {
            }
            // Sent rows are kept until more than KEEP_SENT pile up; then LogCleaner drops them.
            new LogCleaner(context, kind).cleanOldLogs(KEEP_SENT);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Ends the timer thread once this single run is over.
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Sends up to 30 unsent or failed rows. Returns true only when rows were sent successfully,
     * so the caller can go on with the next batch.
     */
    public boolean sendBatch() {
        ChatTable table = new LogCleaner(context, kind);
        SQLiteDatabase db = ((TrackerDbHelper) table.helper).getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + table.tableName
                + " where sendstate is null or sendstate = 'N' order by _id limit 30", null);
        List<String> ids = new ArrayList<>();
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    if ("_id".equals(column)) {
                        ids.add(cursor.getString(i));
                    } else if (KEYS.containsKey(column)) {
                        // A null value leaves the key out, as in the timer's uploads.
                        object.put(KEYS.get(column), cursor.getString(i));
                    }
                }
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            return false;
        }

        // Rows in progress ('I') are picked by no sender until their result is stored.
        StringBuilder where = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.size(); i++) {
            where.append(i > 0 ? ",?" : "?");
        }
        where.append(")");
        String[] whereArgs = ids.toArray(new String[0]);
        ContentValues values = new ContentValues();
        values.put("sendstate", "I");
        db.update(table.tableName, values, where.toString(), whereArgs);

        String path = kind == 1 ? "ClientLog/HistoryLogMulti" : (kind == 2 ? "ClientLog/OpenAppLogMulti" : "ClientLog/ErrorLogMulti");
        boolean sent = post(context.getString(R.string.apptracker_api_url_clientlog) + path,
                context.getString(R.string.apptracker_api_url_key_clientlog), array.toString());

        values.put("sendstate", sent ? "Y" : "N");
        db.update(table.tableName, values, where.toString(), whereArgs);
        return sent;
    }

    /**
     * Posts the JSON body; true only on HTTP 200 with an API status of "0".
     */
    public static boolean post(String url, String apiKey, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("x-api-key", apiKey);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(bytes);
            out.flush();
            out.close();
            if (connection.getResponseCode() != 200) {
                return false;
            }
            StringBuilder response = new StringBuilder();
            InputStream in = connection.getInputStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                in.close();
            }
            return "0".equals(new ApiResponse(response.toString(), "1").status);
        } catch (IOException | JSONException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Wraps reads and writes to a single named table of the app database. Every instance shares one
 * database helper kept in a static field. Cursors from query are tied to the table's content URI,
 * and every write passes its result through notifyChange, so those cursors learn of changes.
 * Counts and row ids come back as the SQLite calls return them.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.contacts.DownloadUtils;
import app.contacts.UserDatabaseHelper;
import app.database.FreeCallDatabaseHelper;

/**
 * Access to one table of the freecall database. The shared helper is created on first use from
 * the application context and kept in UserDatabaseHelper.instance, so the file stays the one of
 * the user current at that time.
 */
public class CallDatabaseHelper {
    public String tableName;
    /**
     * Held as Object and cast to UserDatabaseHelper on each use.
     */
    public Object dbHelper;
    public Context context;

    /**
     * The DownloadUtils argument carries nothing; subclasses pass an empty instance.
     */
    public CallDatabaseHelper(Context context, String tableName, DownloadUtils unused) {
        // Only the first construction creates the helper; later contexts reuse it.
        if (UserDatabaseHelper.instance == null) {
            UserDatabaseHelper.instance = new FreeCallDatabaseHelper(context.getApplicationContext());
        }
        this.dbHelper = UserDatabaseHelper.instance;
        this.tableName = tableName;
        // Keeping the application context avoids holding on to an activity.
        this.context = context.getApplicationContext();
    }

    /** The table's address: its cursors are told of every write that changes a row. */
    public Uri tableUri() {
        return Uri.parse("content://" + context.getPackageName() + "/" + tableName);
    }

    /** Tells the table's cursors of a write that changed count rows (a row id for an insert). */
    public int notifyChange(int count) {
        // A failed insert (-1) or a write that changed no rows sends no notification. For an
        // insert, count is the row id, so any id above 0 notifies.
        if (count > 0) {
            context.getContentResolver().notifyChange(tableUri(), null);
        }
        return count;
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = ((UserDatabaseHelper) dbHelper).getReadableDatabase()
                .query(tableName, columns, selection, selectionArgs, null, null, orderBy);
        // Without this URI, notifyChange would not reach this cursor.
        cursor.setNotificationUri(context.getContentResolver(), tableUri());
        return cursor;
    }

    /**
     * Returns the new row id cast to int, or -1 on failure.
     */
    public int insert(ContentValues values) {
        return notifyChange((int) ((UserDatabaseHelper) dbHelper).getWritableDatabase().insert(tableName, null, values));
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return notifyChange(((UserDatabaseHelper) dbHelper).getWritableDatabase().update(tableName, values, whereClause, whereArgs));
    }

    /**
     * A null whereClause deletes every row and returns how many there were.
     */
    public int delete(String whereClause, String[] whereArgs) {
        return notifyChange(((UserDatabaseHelper) dbHelper).getWritableDatabase().delete(tableName, whereClause, whereArgs));
    }

    /**
     * Inserts all rows in one transaction, skipping null entries, and stops at the first failed
     * insert. The rows inserted before it are kept. Returns how many rows were inserted.
     */
    public int bulkInsert(ContentValues[] values) {
        SQLiteDatabase db = ((UserDatabaseHelper) dbHelper).getWritableDatabase();
        int result = 0;
        db.beginTransaction();
        try {
            // A null values array throws NullPointerException here; endTransaction then runs
            // without the success mark and the transaction is rolled back.
            for (ContentValues value : values) {
                if (value != null) {
                    if (db.insert(tableName, null, value) < 0) {
                        break;
                    }
                    result++;
                }
            }
            // Reached even after a break, so the rows inserted before the failure are committed.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification covers the whole batch.
        return notifyChange(result);
    }

    public long count() {
        // Counts the table's rows with a COUNT query.
        return DatabaseUtils.queryNumEntries(((UserDatabaseHelper) dbHelper).getReadableDatabase(), tableName);
    }
}

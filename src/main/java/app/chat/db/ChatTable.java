/*
 * Wraps one table name and a helper so callers can query, insert, update and delete rows without
 * handling the database directly. The constructor taking only a name uses the shared ChatDbHelper
 * instance, while the one taking a Context creates or reuses the shared TrackerDbHelper instance.
 * Each method casts helper to one of these classes, so a method only works on objects built with
 * the matching constructor; otherwise it throws ClassCastException. Most methods do nothing or
 * return 0 or null when helper is null.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import app.tracker.log.TrackerDbHelper;

public class ChatTable {
    public String tableName;
    public Object helper;

    public Cursor query2(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor queryCursor;
        if (this.helper == null) {
            queryCursor = null;
        } else {
            // No grouping or having clause is passed, so only filtering and ordering are available
            // through this method.
            queryCursor = ((ChatDbHelper) this.helper).getReadableDatabase().query(this.tableName, columns, selection, selectionArgs, null, null, orderBy);
        }
        return queryCursor;
    }

    public void execSql(String query) {
        if (this.helper != null) {
            ((ChatDbHelper) this.helper).getWritableDatabase().execSQL(query);
        }
    }

    public int insertRow(ContentValues contentValues) {
        if (this.helper == null) {
            return 0;
        }
        // insert returns the new row id, or -1 on failure; the int cast would truncate ids beyond
        // the int range.
        return (int) ((ChatDbHelper) this.helper).getWritableDatabase().insert(this.tableName, null, contentValues);
    }

    public int updateRows(ContentValues contentValues, String whereClause, String[] whereArgs) {
        if (this.helper == null) {
            return 0;
        }
        // Returns how many rows matched the where clause and were changed.
        return ((ChatDbHelper) this.helper).getWritableDatabase().update(this.tableName, contentValues, whereClause, whereArgs);
    }

    public int delete2(String whereClause, String[] whereArgs) {
        if (this.helper == null) {
            return 0;
        }
        return ((ChatDbHelper) this.helper).getWritableDatabase().delete(this.tableName, whereClause, whereArgs);
    }

    public ChatTable(String tableName) {
        // The shared instance is read once here, so a table built before ChatDbHelper.open() never
        // gets a helper.
        this.helper = ChatDbHelper.instance;
        this.tableName = tableName;
    }

    public int bulkInsert(ContentValues[] contentValuesArray) {
        if (this.helper == null) {
            return 0;
        }
        SQLiteDatabase db = ((ChatDbHelper) this.helper).getWritableDatabase();
        int result = 0;
        int count = contentValuesArray.length;
        // All inserts share one transaction. Null entries are skipped without counting, and the
        // first failed insert stops the loop but still commits the earlier rows: for [a, null, b
        // failing, c], only a is stored and 1 is returned.
        db.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                ContentValues contentValues = contentValuesArray[i];
                if (contentValues != null) {
                    if (db.insert(this.tableName, null, contentValues) < 0) {
                        break;
                    }
                    result++;
                }
            }
            db.setTransactionSuccessful();
            return result;
        } finally {
            // If an exception is thrown before setTransactionSuccessful, ending the transaction
            // here rolls back every insert made in the loop.
            db.endTransaction();
        }
    }

    public Cursor rawQuery2(final String sql, final String[] selectionArgs) {
        return this.helper == null ? null : (((ChatDbHelper) this.helper).getReadableDatabase().rawQuery(sql, selectionArgs));
    }

    /**
     * constructor
     *
     * @param context {@link android.content.Context}
     * @param name    table name
     */
    public ChatTable(Context context, String name) {
        Context appContext = context.getApplicationContext();
        // The tracker helper is created lazily and shared, so all Context-built tables use the
        // same instance.
        if (TrackerDbHelper.instance == null) {
            TrackerDbHelper.instance = new TrackerDbHelper(appContext.getApplicationContext());
        }
        helper = TrackerDbHelper.instance;
        this.tableName = name;
    }

    /**
     * inserts a row into the table
     *
     * @param values : {@link ContentValues}
     * @return inserted id
     */
    public int insert2(ContentValues values) {
        if (helper == null) {
            return 0;
        }
        return (int) ((TrackerDbHelper) helper).getWritableDatabase().insert(tableName, null, values);
    }

    public int update2(ContentValues values, String where, String[] whereArgs) {
        if (helper == null) {
            return 0;
        }
        return ((TrackerDbHelper) helper).getWritableDatabase().update(tableName, values, where, whereArgs);
    }

    /**
     * There is no null check, so this throws if helper is unset; it counts every row through a
     * compiled statement.
     */
    public long count2() {
        return ((TrackerDbHelper) helper)
                .getWritableDatabase()
                .compileStatement("SELECT COUNT(*) FROM " + tableName)
                .simpleQueryForLong();
    }

    public long countWhere(String where, String[] whereArgs) {
        // A null where clause counts all rows, as queryNumEntries does.
        return DatabaseUtils.queryNumEntries(((TrackerDbHelper) helper).getReadableDatabase(), tableName, where, whereArgs);
    }

    public void execSqlWritable(String sql) {
        ((TrackerDbHelper) helper).getWritableDatabase().execSQL(sql);
    }

    /**
     * The query runs on the writable database, unlike rawQuery2, which uses the readable one.
     */
    public Cursor rawQueryWrite(String raw, String[] args) {
        return ((TrackerDbHelper) helper).getWritableDatabase().rawQuery(raw, args);
    }
}

/*
 * Builds a ContentValues holding a single string column, for one-field inserts or updates.
 */
package app.chat.db;

import android.content.ContentValues;

public final class ContentValuesUtil {

    static public ContentValues createValues(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }
}

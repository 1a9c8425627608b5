/*
 * Builds a ContentValues from two key/value pairs; if both keys match, the second value replaces
 * the first.
 */
package app.addressbook.ui;

import android.content.ContentValues;

public final class ContentValuesFactory {
    public static ContentValues buildContentValues(String key1, String value1, String key2, String value2) {
        ContentValues values = new ContentValues();
        values.put(key1, value1);
        values.put(key2, value2);
        return values;
    }
}

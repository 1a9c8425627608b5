/*
 * Packs alternating name and value strings into one ContentValues.
 */
package app.addressbook.ui;

import android.content.ContentValues;

/**
 * Builds ContentValues from alternating column names and string values.
 */
public class ContentValuesHelper {

    public static ContentValues of(String... namesAndValues) {
        ContentValues values = new ContentValues();
        // A trailing name with no value is skipped; e.g. ("a", "1", "b") puts only a=1.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }
}

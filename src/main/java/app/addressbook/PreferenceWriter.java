/*
 * Stores one string under a key and commits synchronously, returning whether the write reached
 * storage, which apply does not report.
 */
package app.addressbook;

import android.content.SharedPreferences;

public final class PreferenceWriter {
    public static boolean putStringSync(SharedPreferences sharedPreferences, String key,
                                            String value) {
        SharedPreferences.Editor editor =
                sharedPreferences.edit();

        editor.putString(key, value);

        return editor.commit();
    }
}

/*
 * Hands a context and database name to CallDatabaseHelper together with an empty anonymous
 * DownloadUtils subclass.
 */
package app.database;

import android.content.Context;

import app.contacts.DownloadUtils;
import database.CallDatabaseHelper;

public class DatabaseOpener extends CallDatabaseHelper {
    public DatabaseOpener(Context context, String databaseName) {
        super(context, databaseName, new DownloadUtils() {
        });
    }
}

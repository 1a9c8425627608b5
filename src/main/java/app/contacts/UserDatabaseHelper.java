/*
 * Opens SQLite databases whose file name is tied to the signed-in user, so each user gets a
 * separate file. The name is the given database name, then the sanitised user id, then ".db".
 */
package app.contacts;

import app.config.PrefsUtil;
import app.ui.SessionStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class UserDatabaseHelper extends SQLiteOpenHelper {
	public static UserDatabaseHelper instance;
	
	public UserDatabaseHelper(Context context, int version, String database) {
		// The file name is computed before the superclass is built, so the current user must be
		// known or stored in preferences by the time a subclass is created.
		super(context, databaseFileName(context, database), null, version);
	}
	
	private static String databaseFileName(Context context, String database) {
		String packageName = context.getPackageName();
		// The freecall package reads the base package's system preferences, so both resolve the
		// same current user.
		if ("com.syriza.cmp.freecall".equals(packageName)) {
			packageName = "com.syriza.cmp";
		}
		SharedPreferences prefs = PrefsUtil.openPrefs(packageName, ".preference.system", context, Context.MODE_PRIVATE);
		if (SessionStore.currentUser == null) {
			// Filling SessionStore.currentUser here caches it for later calls; a missing
			// preference gives "", which yields a name without a user part.
			SessionStore.currentUser = prefs.getString("current_user", "");
		}
		// Each run of characters that file names reject becomes one "_": user "a//b:c" gives
		// "a_b_c", so database "chat" opens "chata_b_c.db".
		String currentUser = (SessionStore.currentUser != null) ? SessionStore.currentUser.replaceAll("[\\\\/:\"*?<>|]+", "_") : "";
		return database + currentUser + ".db";
	}

}

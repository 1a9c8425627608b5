/*
 * Reads a named column's string from the cursor's first row, throwing if the column is absent.
 */
package app.addressbook.ui;

import android.database.Cursor;

public final class CursorHelper {

	public static String getStringColumn(Cursor c, String cName){
        c.moveToFirst();
        return c.getString(c.getColumnIndexOrThrow(cName));
	}

}

/*
 * Looks up one stored profile for a login id through DatabaseOpener's query helper and builds a
 * Group from the cursor's columns. The match is case-insensitive, because the id is lowercased
 * here and the column is lowercased in SQL. The result is null when the id is null, when the query
 * returns no cursor, or when the cursor holds no rows.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;

import app.addressbook.ui.CursorHelper;
import app.database.DatabaseOpener;
import app.model.Group;

import java.util.Locale;

public class PersonalInfoDao extends  DatabaseOpener {
	
	public PersonalInfoDao(Context context) {
		super(context, "personalInfo");
	}
	
	/**
	 * Get information for given user from local database.
	 * @param userId user login id
	 * @return the stored information, or null if none is found
	 */
	public Group findByUserId(String userId) {
		Group info = null;
		if (userId != null) {
			// Locale.US keeps lowercasing the same on every device locale, so a device language
			// with its own casing rules cannot change the key.
			String canonicalUserId = userId.toLowerCase(Locale.US);
			// Both sides are lowercased, so a stored "Alice01" is found by "ALICE01" or "alice01".
			Cursor c = query(null, "LOWER(cymeRixId) = ?", new String[] {canonicalUserId}, null);
			if (c != null) {
				if (c.getCount() > 0) {
					String email = CursorHelper.getStringColumn(c, "email");
					// getColumnIndexOrThrow throws IllegalArgumentException if the column is
					// absent from the result, so every listed column must exist in the table.
					String name = c.getString(c.getColumnIndexOrThrow("name"));
					String sexName = c.getString(c.getColumnIndexOrThrow("sexName"));
					String sexValue = c.getString(c.getColumnIndexOrThrow("sexValue"));
					String companyName = c.getString(c.getColumnIndexOrThrow("companyName"));
					String companyId = c.getString(c.getColumnIndexOrThrow("companyId"));
					String photoUrl = c.getString(c.getColumnIndexOrThrow("photoUrl"));
					String nickName = c.getString(c.getColumnIndexOrThrow("nickName"));
					String description = c.getString(c.getColumnIndexOrThrow("description"));
					String phone1 = c.getString(c.getColumnIndexOrThrow("phone1"));
					String phone2 = c.getString(c.getColumnIndexOrThrow("phone2"));
					String fax = c.getString(c.getColumnIndexOrThrow("fax"));
					String country = c.getString(c.getColumnIndexOrThrow("country"));
					String countryValue = c.getString(c.getColumnIndexOrThrow("countryValue"));
					String postCode = c.getString(c.getColumnIndexOrThrow("postCode"));
					String address = c.getString(c.getColumnIndexOrThrow("address"));
					String modifyDate = c.getString(c.getColumnIndexOrThrow("modifyDate"));
					String pwdNeedChange = c.getString(c.getColumnIndexOrThrow("pwdNeedChange"));
					String siteCode = c.getString(c.getColumnIndexOrThrow("siteCode"));
					String authenticateType = c.getString(c.getColumnIndexOrThrow("authenticateType"));

					// The Group gets the lowercased id rather than the caller's spelling.
					info = new Group(canonicalUserId, email, name, sexName, sexValue, companyName, companyId, photoUrl, nickName, description,
						phone1, phone2, fax, country, countryValue, postCode, address, modifyDate, pwdNeedChange, siteCode, authenticateType);
				}
				// The cursor is closed on both the empty and the non-empty path.
				c.close();
			}
		}
		return info;
	}

}

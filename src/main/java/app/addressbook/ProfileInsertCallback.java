/*
 * Turns a non-null Group from the personal-info request into one ContentValues map, with column
 * names matching the field names, and inserts it into the personal-info table. The key column
 * cymeRixId is taken from the main activity's current user, not from the profile. A null profile
 * does nothing.
 */
package app.addressbook;

import android.content.ContentValues;
import android.content.Context;

import com.syriza.cmp.freecall.MainActivity;

import app.api.PersonalInfoRequest;
import app.chat.db.ContentValuesUtil;
import app.contacts.PersonalInfoDao;
import app.model.Group;

import database.CallDatabaseHelper;

/**
 * Writes the fetched personal profile as a new row keyed by the current user's cymeRixId.
 */
public class ProfileInsertCallback implements PersonalInfoRequest.PersonalInfoListener {
	public final MainActivity activity;

	public ProfileInsertCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPersonalInfo(Context context, Group group) {
		if (group != null) {
			CallDatabaseHelper dbHelper = new PersonalInfoDao(context);
			// There is no null check on the current user id here, unlike ProfileUpdateCallback.
			ContentValues values = ContentValuesUtil.createValues("cymeRixId", activity.userInfo.cymeRixId);
			values.put("email", group.email);
			values.put("name", group.name);
			values.put("sexName", group.sexName);
			values.put("sexValue", group.sexValue);
			values.put("companyName", group.companyName);
			values.put("companyId", group.companyId);
			values.put("photoUrl", group.photoUrl);
			values.put("nickName", group.nickName);
			values.put("description", group.description);
			values.put("phone1", group.phone1);
			values.put("phone2", group.phone2);
			values.put("fax", group.fax);
			values.put("country", group.country);
			values.put("countryValue", group.countryValue);
			values.put("postCode", group.postCode);
			values.put("address", group.address);
			values.put("modifyDate", group.modifyDate);
			values.put("photo", group.photo);
			// pwdNeedChange and siteCode are written only by this insert path; the update callback
			// leaves both columns as stored.
			values.put("pwdNeedChange", group.pwdNeedChange);
			values.put("siteCode", group.siteCode);
			values.put("authenticateType", group.authenticateType);
			// insert adds a row and does not match on cymeRixId, so refreshing an existing user's
			// row is left to ProfileUpdateCallback.
			dbHelper.insert(values);
		}
	}
}

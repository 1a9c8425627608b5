/*
 * Overwrites the current user's personal-info row with a fetched profile, matching on cymeRixId.
 * Nothing happens when the profile or the current user id is null. Columns missing from the
 * values, pwdNeedChange and siteCode, keep what they hold; ContactSyncCallback stores siteCode
 * separately.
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

public class ProfileUpdateCallback implements PersonalInfoRequest.PersonalInfoListener {
	public final MainActivity activity;

	public ProfileUpdateCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPersonalInfo(Context context, Group profile) {
		if (profile != null) {
			CallDatabaseHelper dbHelper = new PersonalInfoDao(context);
			String userId = activity.userInfo.cymeRixId;
			if (userId != null) {
				// cymeRixId is set to the same value it is matched on, so the row key stays
				// unchanged.
				ContentValues values = ContentValuesUtil.createValues("cymeRixId", userId);
				values.put("email", profile.email);
				values.put("name", profile.name);
				values.put("sexName", profile.sexName);
				values.put("sexValue", profile.sexValue);
				values.put("companyName", profile.companyName);
				values.put("companyId", profile.companyId);
				values.put("photoUrl", profile.photoUrl);
				values.put("nickName", profile.nickName);
				values.put("description", profile.description);
				values.put("phone1", profile.phone1);
				values.put("phone2", profile.phone2);
				values.put("fax", profile.fax);
				values.put("country", profile.country);
				values.put("countryValue", profile.countryValue);
				values.put("postCode", profile.postCode);
				values.put("address", profile.address);
				values.put("modifyDate", profile.modifyDate);
				values.put("photo", profile.photo);
				values.put("authenticateType", profile.authenticateType);
				// When no row matches yet, this update changes nothing; only ProfileInsertCallback
				// creates the row.
				dbHelper.update(values, "cymeRixId=?", new String[]{userId});
			}
		}
	}
}

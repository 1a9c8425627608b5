/*
 * Applies the first profile of a company employee list to the current user. Its siteCode is stored
 * in the personal-info row matched by cymeRixId. Its names and group name are passed with the push
 * preferences under the keys my_contact_name and my_contact_department, and SettingsFragment reads
 * those keys later to fill its header. A null or empty list returns before anything happens, and
 * errorMessage is never read.
 */
package app.addressbook;

import android.content.ContentValues;
import android.content.Context;

import com.syriza.cmp.freecall.MainActivity;

import app.chat.db.ContentValuesUtil;
import app.contact.api.CompanyEmployeeListRequest;
import app.contacts.PersonalInfoDao;
import app.model.UserProfile2;
import app.push2.PushPreferences;
import app.ui.UserPreferences;

import database.CallDatabaseHelper;

import java.util.ArrayList;

public class ContactSyncCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {
	public final MainActivity activity;

	public ContactSyncCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> profiles, String errorMessage) {
		if (profiles == null || profiles.size() == 0) {
			return;
		}
		UserProfile2 content = profiles.get(0);
		CallDatabaseHelper dbHelper = new PersonalInfoDao(context);
		String userId = activity.userInfo.cymeRixId;
		String phone = content.siteCode;
		// A null current user id skips only the database update; the two preference calls below
		// still run.
		if (userId != null) {
			// The first profile's siteCode is written to the siteCode column of the current
			// user's row.
			ContentValues values = ContentValuesUtil.createValues("siteCode", phone);
			dbHelper.update(values, "cymeRixId=?", new String[]{userId});
		}
		UserPreferences prefs = new PushPreferences(context);
		// The Chinese and English names are joined by two spaces and paired with the
		// "my_contact_name" key.
		String department = content.chineseName + "  " + content.englishName;
		com.baidu.android.pushservice.k_2.a(prefs.preferences, "my_contact_name", department);
		String title = content.groupName;
		com.baidu.android.pushservice.k_2.a(prefs.preferences, "my_contact_department", title);
	}
}

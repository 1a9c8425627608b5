/*
 * Loads the signed-in user's basic profile from the system preferences file into a new UserInfo2.
 * The current user id is cached in SessionStore and read from preferences only while that is still
 * null. It is then copied into both currentUser and cymeRixId. Missing keys load as empty strings,
 * and userName is not filled.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.SessionStore;

public class UserInfo2 {

	public String userName;
	public String companyId;
	public String email;
	public String chineseName;
	public String englishName;
    public String currentUser;
    /** The signed-in user's id, the key of the personal info row; the same as currentUser. */
    public String cymeRixId;

	public UserInfo2(int ignored) {
	}
	
	
	public static UserInfo2 load(Context context){
	    UserInfo2 user = new UserInfo2(1);


        String packageName = context.getPackageName();

        // One package name is mapped to a base name, so both read the same preferences file.
        if ("com.syriza.cmp.freecall".equals(packageName))
            packageName = "com.syriza.cmp";
        SharedPreferences prefs = context.getSharedPreferences(
                packageName + ".preference.system"
                , Context.MODE_PRIVATE
        );
        if (SessionStore.currentUser == null)
            SessionStore.currentUser = prefs.getString("current_user", "");
        user.currentUser = SessionStore.currentUser;
        user.cymeRixId = user.currentUser;
        user.companyId = prefs.getString("companyid", "");
        user.email = prefs.getString("email", "");
        user.chineseName = prefs.getString("chinese_name", "");
        user.englishName = prefs.getString("english_name", "");

	    return user;
	}
}

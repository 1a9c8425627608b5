/*
 * Handles the result of an account check for MainActivity. The check runs only when the activity
 * is running and both values are present. An invalid-account flag, or a password-change date later
 * than the stored one, shows a non-cancelable dialog whose OK button logs the user out. Otherwise
 * activity.messagesLoaded is cleared. The stored change date lives in a private system preference
 * file and is seeded on the first check.
 */
package app.addressbook;

import android.content.Context;
import android.content.SharedPreferences;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.auth.AccountCheck;

public class AccountCheckCallback implements AccountCheck.PasswordCheckCallback {
	public final MainActivity activity;

	public AccountCheckCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckResult(String validFlag, String paramDate) {
		// A null flag or date, or a stopped activity, skips both checks and goes straight to
		// resetting messagesLoaded.
		if (MainActivity.isRunning() && validFlag != null && paramDate != null) {
			// 判断账号和密码是否有效
			if (!"Y".equalsIgnoreCase(validFlag)) {
				new androidx.appcompat.app.AlertDialog.Builder(activity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_re_login)
						.setMessage(R.string.alert_message_invalid_account)
						.setPositiveButton(R.string.ok, new LogoutConfirmListener(activity))
						.setCancelable(false).show();
				return;
			}

			// 判断密码是否被更改
			boolean pwdValid = true;
			Date date = null;
			SharedPreferences sp = null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				date = sdf.parse(paramDate);

				String packageName = activity.getPackageName();
				// The preference file name is built from the package name, with one package mapped
				// onto a shorter shared prefix.
				sp = activity.getSharedPreferences(("com.syriza.cmp.freecall".equals(packageName)
						? "com.syriza.cmp" : packageName) + ".preference.system", Context.MODE_PRIVATE);

				long modifyDate = sp.getLong("current_user_pwd_modify_date", 0);
				// A stored 0, the default when the key is absent, means no date was recorded yet,
				// so the server date is saved and the password stays valid. For example, stored
				// 10:00 and server 11:00 marks it changed; server 10:00 does not, because after()
				// is strict.
				if (modifyDate <= 0) {
					// 首次记录修改时间
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("current_user_pwd_modify_date", date.getTime());
					editor.commit();
				} else if (date.after(new Date(modifyDate))) {
					pwdValid = false;
				}
			} catch (Exception ex) {
				// 无法判断时视为有效
			}

			// The new date is stored before the dialog so the same change is not reported again on
			// the next check.
			if (!pwdValid) {
				try {
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("current_user_pwd_modify_date", date.getTime());
					editor.commit();
				} catch (Exception ex) {
				}

				new androidx.appcompat.app.AlertDialog.Builder(activity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_re_login)
						.setMessage(R.string.alert_message_password_changed)
						.setPositiveButton(R.string.ok, new ForceLogoutListener(activity))
						.setCancelable(false).show();
				return;
			}
		}

		// Reached only when no dialog was shown.
		activity.messagesLoaded = false;
	}

}

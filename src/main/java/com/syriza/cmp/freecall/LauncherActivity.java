/*
 * Entry screen that decides where the app goes after start-up. onCreate shows the welcome flow
 * unless the intent asks to skip it or IntentInspector claims it; otherwise it routes from the
 * saved login. When a login intent arrives, handleLoginIntent forwards it straight to MainActivity
 * if LinphoneService reports ready. If not, it shows the launcher layout with any cached company
 * branding and starts the service from the stored VoIP settings. The launchedMain flag is set only
 * by openMainScreen, and it tells onDestroy whether the app is closing or handing off.
 */
package com.syriza.cmp.freecall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.addressbook.CallHelper;
import app.addressbook.ExitDialogClickListener;
import app.addressbook.LauncherRetryListener;
import app.login.listeners.BaseAuthActivity;
import app.ralrivio.ServiceStarter;
import com.baidu.android.pushservice.PushManager;
import com.syriza.cmp.login.WelcomeNewActivity;
import app.intent.IntentInspector;
import app.model.LoginInfo;
import app.push2.PushPreferences;
import app.ui.AnalyticsLogger;
import app.ui.SessionStore;

import java.io.File;

import org.linphone.service.LinphoneService;

public class LauncherActivity extends BaseAuthActivity {
	/**
	 * Set only when handleLoginIntent has to wait for the service.
	 */
	public Intent savedIntent;
	/**
	 * Set by openMainScreen; while true, onDestroy skips close logging.
	 */
	public boolean launchedMain = false;
	
	/**
	 * Clears the cached session data, then logs out. includeThis passes this class's name to
	 * logout; otherwise null is passed.
	 */
	public static void relaunch(Context context, boolean includeThis) {
		clearSessionPrefs(context);
		logout(context, (includeThis ? LauncherActivity.class.getName() : null));
	}
	
	/**
	 * Resets what belongs to the signed-in account: the static CallHelper caches, the fc_a_*
	 * account keys, the fc_sip_pd entry and the push work.
	 */
	public static void clearSessionPrefs(Context context) {
		// Nulling the static fields keeps no previous account's values in memory.
		CallHelper.voipSettings = null;
		CallHelper.accounts = null;
		CallHelper.prefixRules = null;
		
		// Example: in the freecall build the file is com.syriza.cmp.preference.system, while any
		// other package uses its own name plus .preference.system.
		String prefName = context.getPackageName();
		if ("com.syriza.cmp.freecall".equals(prefName)) // the freecall package shares the base package's preferences
			prefName = "com.syriza.cmp";
		SharedPreferences.Editor editor = context.getSharedPreferences(
				prefName + ".preference.system", Context.MODE_PRIVATE).edit();
		editor.remove("fc_a_usevoip");
		editor.remove("fc_a_calloutline");
		editor.remove("fc_a_callgloballine");
		editor.remove("fc_a_companyid");
		editor.remove("fc_a_accountid");
		editor.remove("fc_a_compbxcode");
		editor.remove("fc_a_compbxcode_fc");
		editor.remove("fc_a_comextlen");
		editor.remove("fc_a_comsitecode");
		editor.remove("fc_a_calloutprefixcode");
		editor.remove("fc_a_canusevoipcontent");
		editor.remove("fc_a_calloutprefixcodeflag");
		editor.remove("fc_a_dialpaddefaulttype");
		editor.remove("fc_a_plant");
		editor.remove("fc_a_sipiceenable");
		// commit writes synchronously, so the keys are gone before the push preferences are
		// touched.
		editor.commit();
		
		editor = new PushPreferences(context).preferences.edit();
		// Blanked rather than removed. WelcomeNew2Activity.startAccountLogin treats an empty value
		// like a missing one and sends a first-login request.
		editor.putString("fc_sip_pd", "");
		editor.commit();
		
		// stop baidu push service
		PushManager.stopWork(context.getApplicationContext());
	}
	
	/**
	 * Hands the login on at once when the service is ready; otherwise stays on screen to show
	 * branding and start the service.
	 */
	@Override
	public void handleLoginIntent(Intent loginIntent) {
		if (LinphoneService.isReady()) {
			openMainScreen(loginIntent);
		}
		else {
			savedIntent = loginIntent;
			
			setContentView(R.layout.activity_launcher);
			
			String prefName = getPackageName();
			if ("com.syriza.cmp.freecall".equals(prefName)) // the freecall package shares the base package's preferences
				prefName = "com.syriza.cmp";
			SharedPreferences preferences = getSharedPreferences(
					prefName + ".preference.system", Context.MODE_PRIVATE);
			String sd = preferences.getString("login_sd", "");
			String ld = preferences.getString("login_ld", "");
			String logoUrl = preferences.getString("login_company_logo", "");
			String logoTitle = preferences.getString("login_company_name", "");
			String userName = preferences.getString("login_account", "");
			long lastLoginTime = preferences.getLong("login_date", 0);
			// A LoginInfo exists only if sd, ld, the logo URL or the company name is non-empty;
			// the account name and login date alone are not enough. Example: with only
			// login_account set the result is null and the company block is hidden.
			LoginInfo loginInfo = ((sd.length() > 0)
					|| (ld.length() > 0) || (logoUrl.length() > 0)
						|| (logoTitle.length() > 0))
					? new LoginInfo(sd, ld, logoUrl, logoTitle, userName, lastLoginTime)
					: null;
			
			Bundle additionalInfo = ((loginInfo != null) ? loginInfo.toBundle() : null);
			if (additionalInfo != null) {
				
				String companyName = additionalInfo.getString("CompanyName");
				// Whitespace-only names count as empty, so a name of three spaces hides the block
				// instead of showing a blank title.
				if (!TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(companyName.trim()))
				{
					findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
			        ImageView logo = (ImageView) findViewById(R.id.companyLogo);
					TextView title = (TextView) findViewById(R.id.companyName);
					title.setText(companyName);
					// The logo is read from CompanyLogo.png in the app's private files. A missing
					// or undecodable file clears the image view rather than leaving an older
					// drawable.
					File logoFile = new File(getFilesDir(), "CompanyLogo.png");
			        Bitmap bitmap = logoFile.exists() ? BitmapFactory.decodeFile(logoFile.getPath()) : null;
			        if (bitmap != null) {
			            logo.setImageBitmap(bitmap);
			        } else {
			        	logo.setImageDrawable(null);
			        }
				}
				else
				{
			        findViewById(R.id.companyInfo).setVisibility(View.GONE);
				}
		        
			}
			else {
		        findViewById(R.id.companyInfo).setVisibility(View.GONE);
			}
			
			// The result is read back from the static CallHelper.voipSettings; null there means
			// the settings could not be obtained.
			CallHelper.getVoipSettings(this);
			
			if (CallHelper.voipSettings != null) {
				// start service here
				if (CallHelper.voipSettings.useVoip) {
					// LauncherRetryListener receives the outcome of the service start.
					new ServiceStarter().startWhenReady(this, new LauncherRetryListener(this));
				}
				else {
					String errorMess = CallHelper.voipSettings.canUseVoipContent;
					if (TextUtils.isEmpty(errorMess))
						errorMess = getString(R.string.alert_message_can_not_use_voip);
					
					// Uses the server-supplied canUseVoipContent when present, otherwise the stock
					// message. The dialog cannot be cancelled, so only OK closes it.
					new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_can_not_use_voip)
						.setMessage(errorMess)
						.setPositiveButton(R.string.ok, new ExitDialogClickListener(this))
						.setCancelable(false)
						.show();
				}
			}
			else {
				// The user is told to reopen the app; the screen stays open with nothing further
				// started.
				Toast.makeText(LauncherActivity.this, getString(R.string.error_message_connect_failed)
						+ getString(R.string.error_message_reopen_app),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Copies the login intent's data, extras and action into a MainActivity intent. The action
	 * travels as an "action" extra because the new intent's own action is left unset. A null
	 * loginIntent starts MainActivity with nothing copied.
	 */
	public final void openMainScreen(Intent loginIntent) {
		// prepare and start main activity
		Intent mainIntent = new Intent(this, MainActivity.class);
		if (loginIntent != null) {
			mainIntent.setData(loginIntent.getData());
			Bundle bundle = loginIntent.getExtras();
			if (bundle != null)
				mainIntent.putExtras(bundle);
			String action = loginIntent.getAction();
			if (action != null)
				mainIntent.putExtra("action", action);
		}
		startActivity(mainIntent);
		// Must be set before finish so that onDestroy sees a hand-off and does not log an app
		// close.
		launchedMain = true;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsLogger.installCrashHandler(this);
		
		backgroundResource = R.drawable.bg_launcher;
		icon = R.drawable.ic_starting_page;
		
		// A true result, like the skipWelcome extra, bypasses the welcome screen and goes to
		// routeFromSavedLogin.
		intentRouting = IntentInspector.checkIntent(getIntent());
		if (!getIntent().getBooleanExtra("skipWelcome", false)
				&& !intentRouting) {
			Intent welcome = new Intent(this, WelcomeNewActivity.class);
			// Request code 12 identifies the welcome screen's result when it returns here.
			startActivityForResult(welcome, 12);
		}
		else
			routeFromSavedLogin();
	}
	
	@Override
	public void onDestroy() {
		// A close is logged only when the launcher ends without handing off to MainActivity, and
		// not when it is recreated, such as after rotation. The user falls back to the stored
		// "current_user", or "" when absent.
		if (!launchedMain && !isChangingConfigurations()) {
			String prefName = getPackageName();
			if ("com.syriza.cmp.freecall".equals(prefName)) // the freecall package shares the base package's preferences
				prefName = "com.syriza.cmp";
			
			SharedPreferences prefs = getSharedPreferences(prefName + ".preference.system", Context.MODE_PRIVATE);
			// Only a null value is filled in; an empty string already there is kept and logged as
			// is.
			if (SessionStore.currentUser == null)
				SessionStore.currentUser = prefs.getString("current_user", "");
			
			AnalyticsLogger.logCloseApp(this, SessionStore.currentUser);
		}
		super.onDestroy();
	}

}

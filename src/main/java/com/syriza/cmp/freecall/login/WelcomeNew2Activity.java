/*
 * Freecall variant of the second welcome step. isReady finishes the welcome at once when
 * LinphoneService is ready; otherwise it queries authorization for the stored current user, and
 * LoginCallback handles the reply. The static helpers serve the later steps: startAccountLogin
 * starts the service when an fc_sip_pd value is stored, or sends a first-login request when none
 * is, and showVoipErrorDialog reports that VoIP cannot be used.
 */
package com.syriza.cmp.freecall.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import freecall.api.CheckAuthorizationRequest;
import freecall.api.FirstLoginRequest;
import callbacks.ConnectCallback;
import callbacks.LoginCallback;
import callbacks.RegisterCallback;
import callbacks.VoipErrorClickListener;
import app.ralrivio.ServiceStarter;
import com.syriza.cmp.freecall.R;
import app.model.KeyValuePair;
import app.push2.PushPreferences;

import java.util.ArrayList;

import org.linphone.service.LinphoneService;

public class WelcomeNew2Activity extends com.syriza.cmp.login.WelcomeNew2Activity {
	
	public static final int DEFAULT_FLAG = 0;
	
	public static void startAccountLogin(WelcomeNew2Activity act, Context context, String currentUser) {
		// An empty value, as left by LauncherActivity.clearSessionPrefs, leads to a server first
		// login instead of a direct service start.
		String pd = new PushPreferences(context).preferences.getString("fc_sip_pd", "");
		if (pd != null && pd.length() > 0) {
			new ServiceStarter().startWhenReady(act, new RegisterCallback(act));
		}
		else {
			FirstLoginRequest request = new FirstLoginRequest(context, currentUser, false);
			request.listener = new ConnectCallback(act);
			// The request carries one parameter, Roles=QCall, and one extra, AccountID, read from
			// the request after it is built.
			ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
			KeyValuePair pair = new KeyValuePair("Roles", "QCall");
			params.add(pair);
			
			ArrayList<Pair<String, String>> extras = new ArrayList<Pair<String, String>>();
			Pair<String, String> extra = new Pair<String, String>("AccountID", request.accountId);
			extras.add(extra);
			request.sendJsonRequest(extras, request.context.getResources().getString(R.string.loading_data), params);
			
		}
	}
	
	public static void showVoipErrorDialog(WelcomeNew2Activity act, String errorMess) {
		if (TextUtils.isEmpty(errorMess))
			errorMess = act.getString(R.string.alert_message_can_not_use_voip);
		
		// Not cancelable, so the dialog closes only through OK and its VoipErrorClickListener.
		new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.alert_title_can_not_use_voip)
			.setMessage(errorMess)
			.setPositiveButton(R.string.ok, new VoipErrorClickListener(act))
			.setCancelable(false)
			.show();
	}

	@Override
	public boolean isReady() {
		if (LinphoneService.isReady()) {
			this.completeWelcome();
		}
		else {
			String prefName = getPackageName();
			if ("com.syriza.cmp.freecall".equals(prefName)) // the freecall package shares the base package's preferences
				prefName = "com.syriza.cmp";
			SharedPreferences prefs = getSharedPreferences(prefName + ".preference.system", Context.MODE_PRIVATE);
			
			String currentUser = prefs.getString("current_user", "");
			
			CheckAuthorizationRequest request = new CheckAuthorizationRequest(this, currentUser, false);
			request.listener = new LoginCallback(this, currentUser);
			request.queryAuthorization();
		}
		
		// Returns true on both paths; the authorization outcome arrives later through
		// LoginCallback.
		return true;
	}
	
}

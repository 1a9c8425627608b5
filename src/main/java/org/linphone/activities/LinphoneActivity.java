/*
 * Bridges call handling to the main activity and its IncomingCallHandler, mostly through static
 * methods that delegate to that handler or read MainActivity.instance. Incoming-call checks return
 * a boolean the caller uses to decide whether to go on. On the busy or do-not-disturb paths they
 * also decline or count the call, push the core's missed-call count to the SIP service and log the
 * caller. A singleton set with setInstance holds the handler that the instance methods use, so
 * setInstance must run with a non-null handler before any of them.
 */
package org.linphone.activities;

import app.addressbook.CallHelper;
import app.addressbook.PushNotificationHelper;
import app.ralrivio.IncomingCallHandler;
import app.config.PrefsUtil;
import app.model.UserInfo2;
import app.ui.AnalyticsLogger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;

import com.syriza.cmp.freecall.MainActivity;

import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;

/*
Static entry point that forwards call handling to the main activity's call helper.
*/
public class LinphoneActivity {

	private static LinphoneActivity instance;
	private IncomingCallHandler mLinphoneActivityHelper;

	public LinphoneActivity() {
	}

	/**
	 * Uses the user name read from the context; the overload below lets the caller pass the user
	 * name itself.
	 */
	public static boolean checkInComingCallDomain(Context context, Call call, boolean isVideo) {
		return IncomingCallHandler.endUnverifiedCall(context, IncomingCallHandler.getCurrentUser(context), call, isVideo);
	}

	public static boolean checkInComingCallDomain(Context context, String userName, Call call, boolean isVideo) {
		return IncomingCallHandler.endUnverifiedCall(context, userName, call, isVideo);
	}

	public static boolean checkInComingCallIsFirst(Call call, Core mCore) {

		return IncomingCallHandler.isOnlyActiveCall(call, mCore);
	}

	public static boolean checkInComingCallIsFirstOrDecline(Call call, Core mCore) {
		return IncomingCallHandler.declineIfBusy(call, mCore);
	}

	/**
	 * Acts only when MainActivity has an instance, because the count update goes through its
	 * sipService; otherwise it returns false without declining or counting. Returns true only when
	 * declineIfBusy does.
	 */
	public static boolean checkInComingCallIsFirstOrDeclinePlusMissedCall(Call call, Core mCore) {
		if (MainActivity.hasInstance()) {

			if (IncomingCallHandler.declineIfBusy(call, mCore)) {
				return true;
			}
			// If this call is not the only active call, add one missed call to the log
			MainActivity.instance.sipService.missedCallCount++;
			// The service's own counter is raised before the core's missed-call count is applied,
			// then a missed-call entry is logged under the caller's user name.
			MainActivity.instance.sipService.applyMissedCallCount(mCore.getMissedCallsCount());
			IncomingCallHandler.logMissedCalls(MainActivity.instance, call.getRemoteAddress().getUsername());
			return false;

		}

		return false;
	}

	/**
	 * Returns true when the call may go on, and false once do-not-disturb is on and the call has
	 * been declined with Reason.Busy, counted and reported.
	 */
	public static boolean checkIsCallDoNotDisturbAndDeclinePlusMissedCall(Context context, Call call, Core mCore) {
		boolean isCallDoNotDisturb = MainActivity.isCallDoNotDisturb(context);
		String currentUserName = IncomingCallHandler.getCurrentUser(context);
		// Every incoming call is logged here before the do-not-disturb decision, with the flag
		// sent as "1" or "0".
		AnalyticsLogger.logEvents(
				context
				, currentUserName
				, new String[]{"CallStatus", "CallId"}
				, new String[]{"IncomeCall", call.getCallLog().getCallId()}
				, new String[]{call.getRemoteAddress().getUsername(), (isCallDoNotDisturb ? "1" : "0")}
		);
		if (isCallDoNotDisturb) {

			mCore.declineCall(call, Reason.Busy);

			// A missing remote address yields an empty dial string for the missed-call log and the
			// decline report.
			String dial = (call.getRemoteAddress() != null) ? call.getRemoteAddress().getUsername() : "";

			IncomingCallHandler.logMissedCalls(context, dial);
			String PACKAGE_NAME = context.getPackageName();
			// This one package name is swapped for another, so the counter is kept in that other
			// package's preference file, named with the ".preference.system" suffix.
			if ("com.syriza.cmp.freecall".equals(PACKAGE_NAME)) {
				PACKAGE_NAME = "com.syriza.cmp";
			}

			SharedPreferences preferences = PrefsUtil.openPrefs(PACKAGE_NAME, ".preference.system", context, 0);
			// The stored counter starts at 0 when absent and grows by one per declined call, so a
			// stored 3 becomes 4; commit() writes it synchronously.
			int miss_call_count = preferences.getInt("miss_call_count2", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("miss_call_count2", miss_call_count + 1);
			editor.commit();

			// Only the in-app count needs a live MainActivity; the decline, the log entry and the
			// stored counter above are done either way.
			if (MainActivity.hasInstance()) {
				MainActivity.instance.sipService.applyMissedCallCount(mCore.getMissedCallsCount());
			}

			String callID = call.getCallLog() != null ? call.getCallLog().getCallId() : "";
			// The decline is reported with the fixed code "15", and with an empty call ID when the
			// call has no log.
			CallHelper.reportDeclineCall(context, IncomingCallHandler.getCurrentUser(context), dial, callID, "15");
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when no instance is set; otherwise the handler reference is dropped before the
	 * singleton.
	 */
	public static void clearInstance() {
		if (instance != null) {
			instance.mLinphoneActivityHelper = null;
			instance = null;
		}
	}

	public static void generateLocalNotificationForMissedCall(Context context, String originalDialNumber, String dial) {
		String currentUserName = IncomingCallHandler.getCurrentUser(context);

		// A null dial becomes empty, so the title and push parameters are always built from a
		// string.
		if (dial == null) {
			dial = "";
		}
		// The normalized number goes into the push parameters, while the raw dial string is used
		// for both the title and the parameters.
		String normalizedDialNumber = CallHelper.normalizeSecretaryAddress(originalDialNumber);

		String alert = PushNotificationHelper.buildCallTitle(context, dial, true);
		String appParameter = PushNotificationHelper.buildPushParams("", normalizedDialNumber, dial, currentUserName, true);

		Bundle data = new Bundle();
		data.putString("appparameter", appParameter);
		data.putBoolean("localPush", true);
		data.putString("alert", alert);
		data.putString("sound", null);
		PushNotificationHelper.showPushNotification(context, data, null);

	}

	public static String getOUT_GOING_CALL_DIAL_TYPE() {
		return IncomingCallHandler.dialType;
	}

	/**
	 * Throws instead of returning null, so code that may run before setInstance should check
	 * isInstanciated first.
	 */
	public static final LinphoneActivity instance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("LinphoneActivity not instantiated yet");
	}

	public static boolean isCallDoNotDisturb(Context context) {
		return MainActivity.isCallDoNotDisturb(context);
	}

	public static boolean isInForeground() {
		return MainActivity.isInForeground();
	}

	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Returns false below API 22 without querying; otherwise true when any regular codec lists the
	 * video/avc (H.264) MIME type.
	 */
	public static boolean isMediaCodecH264Supported() {
		MediaCodecInfo supportedMedia = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return false;
		}
		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] codecInfoList = mediaCodecList.getCodecInfos();
		for (MediaCodecInfo codecInfo : codecInfoList) {
			String[] types = codecInfo.getSupportedTypes();
			for (String type : types) {
				if (type.equalsIgnoreCase("video/avc")) {
					supportedMedia = codecInfo;
					// This break leaves only the inner loop, so the scan goes on over later
					// codecs; only whether some match was found affects the result.
					break;
				}
			}
		}
		return supportedMedia != null;
	}

	/**
	 * Passing null clears the singleton but leaves the previous object's handler field as it was.
	 */
	public static void setInstance(LinphoneActivity min, IncomingCallHandler ctr) {
		instance = min;
		if (instance != null) {
			instance.mLinphoneActivityHelper = ctr;
		}
	}

	/**
	 * Does nothing without a MainActivity instance; NEW_TASK is added, and the extras carry the
	 * user's company and name plus the pending dial type and the handler's video flag.
	 */
	public static void startOutgoingCallActivity() {
		if (MainActivity.hasInstance()) {
			IncomingCallHandler handler = MainActivity.instance.sipService;
			final Intent intent = new Intent(MainActivity.instance, CallOutgoingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UserInfo2 userInfo2 = MainActivity.instance.userInfo;
			intent.putExtra("CompanyId", userInfo2.companyId);
			intent.putExtra("CurrentUser", userInfo2.currentUser);
			intent.putExtra("OUT_GOING_CALL_DIAL_TYPE", IncomingCallHandler.dialType);
			intent.putExtra("OUT_GOING_CALL_IS_VIDEO", handler.isVideo);
			MainActivity.instance.startActivity(intent);

		}
	}

	/**
	 * Resets the static dial type and the handler's receiver, company, original number and video
	 * flag, so a handler must already be set.
	 */
	public void clearOutGoingCallParameters() {
		IncomingCallHandler.dialType = "";
		mLinphoneActivityHelper.receiverId = null;
		mLinphoneActivityHelper.receiverCompanyId = null;
		mLinphoneActivityHelper.originalDialNumber = null;
		mLinphoneActivityHelper.isVideo = false;
	}

	public void displayCustomToast(String message, int duration) {
		mLinphoneActivityHelper.showToast(message, duration);
	}

	public void finish() {
		MainActivity.instance.finish();
	}

	public Context getContext() {
		return MainActivity.instance;
	}

	public String getOUT_GOING_CALL_RECEIVER_ID() {
		return mLinphoneActivityHelper.receiverId;
	}

	public String getOUT_GOING_CALL_TO_ORI() {
		return mLinphoneActivityHelper.originalDialNumber;
	}

	public Resources getResources() {
		return MainActivity.instance.getResources();
	}

	public void sendNotificationMessageForMissedCall() {
		mLinphoneActivityHelper.reportCallRecord(true);
	}

	public void startIncallActivity(boolean isCareCall) {
		// The single-argument form always opens the call screen as a non-conference call.
		mLinphoneActivityHelper.openCallScreen(isCareCall, false);
	}

	public void startIncallActivity(boolean isCareCall, boolean isConference) {
		mLinphoneActivityHelper.openCallScreen(isCareCall, isConference);
	}
}

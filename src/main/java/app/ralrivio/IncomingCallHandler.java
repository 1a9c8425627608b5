/*
 * Handles calls around a Linphone core: it screens calls by remote SIP domain or by whether
 * another call is already present, dials outgoing calls (some only after a server permission
 * check), and turns core call logs into stored call records and a missed-call badge. Most instance
 * methods reach the UI, preferences and system services through the static MainActivity.instance,
 * so they need that activity to exist. placeOutgoingCall stores the receiver in instance fields
 * and the static dialType; reportCallRecord later reads those fields and, through asynchronous
 * person lookups, fills in any that are missing. playRingtone, setCommunicationMode and
 * stopRingtone share the player, audio manager and focus token fields to switch the audio mode
 * into communication and back.
 */
package app.ralrivio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.addressbook.CallHelper;
import app.addressbook.PushNotificationHelper;
import app.config.PrefsUtil;
import app.model.AccountInfo;
import app.model.ContactRecord;
import app.model.KeyValuePair;
import app.model.UserInfo2;
import app.permission.PermissionRequester;
import app.ui.SessionStore;
import freecall.api.CheckGlobalLineRequest;
import freecall.api.CheckOutLineRequest;
import freecall.api.PersonByExtNumberRequest;
import freecall.api.PersonBySideCodeRequest;
import freecall.api.QueryPersonRequest;

import org.linphone.LinphoneContext;
import org.linphone.LinphoneManager;
import org.linphone.call.CallActivity;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;
import org.linphone.service.LinphoneService;
import org.linphone.settings.LinphonePreferences;
import org.linphone.utils.LinphoneUtils;

public class IncomingCallHandler {
    /**
     * Receiver account and company of the latest outgoing call, set by placeOutgoingCall;
     * reportCallRecord sends a push only once both are non-empty and fills them from a lookup when
     * they are missing.
     */
    public String receiverId = null;
    public String receiverCompanyId = null;
    /**
     * Number exactly as the user dialed it, falling back to the URI's scheme-specific part;
     * reportCallRecord uses it to look up the receiver when the ids are missing.
     */
    public String originalDialNumber = null;
    public boolean isVideo = false;
    /**
     * Call intent held while a line permission request runs, so the listener built with this
     * handler can reach it.
     */
    public Intent pendingIntent;
    public Intent callIntent;
    public boolean pendingStart = false;
    public RegistrationState registrationState = null;
    public boolean ready = false;
    /**
     * Fetched lazily by setCommunicationMode; stopRingtone does nothing while this is still null.
     */
    public AudioManager audioManager;
    /**
     * Token object created once and reused, so the stop request in stopRingtone names the same
     * owner as the start request in setCommunicationMode.
     */
    public Object audioFocusToken;
    /**
     * Static, so one value is shared by all instances; the last placeOutgoingCall overwrites it,
     * and reportCallRecord acts only when it is "1".
     */
    public static String dialType = "";
    /**
     * Extra in-memory missed count added into the badge total by applyMissedCallCount and zeroed
     * by resetMissedCalls.
     */
    public int missedCallCount = 0;
    /**
     * Only the player held here may start or trigger stopRingtone; callbacks compare against it to
     * ignore players that a newer playRingtone replaced.
     */
    public MediaPlayer ringtonePlayer;
    public CoreListenerStub coreListener;

    public void showToast(String text, int length) {
        // Uses the application context, so the toast does not depend on the activity window;
        // gravity centers it on screen.
        final Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(), text, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Returns true only when the call's remote domain is a company host according to CallHelper; a
     * null call, null address or null domain gives false. With sendMessage set, a non-company call
     * is reported with decline code "6", terminated and its log removed, so it never appears in
     * the history. With sendMessage false the call is left running and only the result is
     * returned.
     */
    public static boolean endUnverifiedCall(Context context, String currentUser, Call call, boolean sendMessage) {
        boolean result = false;
        if (call != null) {
            Address addr = call.getRemoteAddress();
            String domain = null;
            if (addr != null) {
                domain = addr.getDomain();
            }
            if (domain != null) {
                result = CallHelper.isCompanyHost(context, domain);
            }
            if (!result && sendMessage) {
                if (context != null) {
                    // Missing address or call log gives empty strings in the report instead of
                    // skipping it.
                    CallHelper.reportDeclineCall(context, currentUser, addr != null ? addr.getUsername() : "",
                            call.getCallLog() != null ? call.getCallLog().getCallId() : "", "6");
                }
                // Termination runs even when context is null; only the decline report needs a
                // context.
                Core core = LinphoneManager.getCore();
                core.terminateCall(call);
                core.removeCallLog(call.getCallLog());
            }
        }
        return result;
    }

    /**
     * Returns true when core is null, has no calls, or lists newCall first in its call array. Only
     * index 0 is compared, so with two calls and newCall in first place the result is still true.
     */
    public static boolean isOnlyActiveCall(Call newCall, Core core) {
        if (core != null && core.getCallsNb() > 0) {
            Call[] calls = core.getCalls();
            return calls.length <= 0 || calls[0] == newCall;
        }
        return true;
    }


    /**
     * Returns true when the call may proceed. Otherwise it reports the call with code "7" (empty
     * number or call id when missing) and declines it with Reason.Busy, then returns false.
     */
    public static boolean declineIfBusy(Call call, Core core) {
        if (isOnlyActiveCall(call, core)) {
            return true;
        }
        Context context = LinphoneContext.instance().getApplicationContext();
        if (context != null) {
            String remoteNum = "";
            String callId = "";
            if (call.getRemoteAddress() != null) {
                remoteNum = call.getRemoteAddress().getUsername();
            }
            if (call.getCallLog() != null) {
                callId = call.getCallLog().getCallId();
            }
            CallHelper.reportDeclineCall(context, getCurrentUser(context), remoteNum, callId, "7");
        }
        core.declineCall(call, Reason.Busy);
        return false;
    }

    /**
     * Prefers the live activity's user; otherwise reads "current_user" from the system
     * preferences. The first read is cached in SessionStore.currentUser, and later calls return
     * that cache even if the preference changes.
     */
    public static String getCurrentUser(Context context) {
        String account;
        if (MainActivity.isRunning()) {
            account = MainActivity.instance.userInfo.currentUser;
        }
        else {
            String prefKey = context.getPackageName();
            // The app's own package name is mapped to a shorter prefix, so its preference file
            // name matches the one the other methods use.
            if ("com.syriza.cmp.freecall".equals(prefKey)) {
                prefKey = "com.syriza.cmp";
            }
            SharedPreferences pref = PrefsUtil.openPrefs(prefKey, ".preference.system", context, 0);
            if (SessionStore.currentUser == null) {
                SessionStore.currentUser = pref.getString("current_user", "");
            }
            account = SessionStore.currentUser;
        }
        return account;
    }

    /**
     * Walks every core call log. Incoming logs from a company host are saved as call records and
     * then removed from the core. Incoming logs from other hosts are left in the core. Outgoing
     * logs and incoming logs without a from address are removed without being saved.
     */
    public static void logMissedCalls(Context context, String lastMissedNumber) {
        Core core = LinphoneManager.getCore();
        if (core == null) {
            return;
        }

        List<CallLog> logs = Arrays.asList(core.getCallLogs());
        for (CallLog log : logs) {
            if (log.getDir() == Call.Dir.Incoming) {
                Call.Status status = log.getStatus();
                Address remoteAddr = log.getFromAddress();

                if (remoteAddr != null) {
                    long dateInSec = log.getStartDate();
                    // The core gives the start in seconds and the record takes milliseconds, e.g.
                    // 90 becomes 90000.
                    long dateInMs = dateInSec * 1000L;
                    String remoteNum = remoteAddr.getUsername();
                    String domain = remoteAddr.getDomain();
                    if (CallHelper.isCompanyHost(context, domain)) {
                        // A declined call from the number passed as lastMissedNumber counts as
                        // missed; a null lastMissedNumber (as from exitApp) turns off this
                        // conversion.
                        if (status == Call.Status.Declined
                                && lastMissedNumber != null
                                && lastMissedNumber.equalsIgnoreCase(remoteNum)) {
                            status = Call.Status.Missed;
                        }
                        // Only Missed maps to "2"; every other status, including a Declined one
                        // that was not converted, is stored as "1".
                        String callStatus = status == Call.Status.Missed ? "2" : "1";
                        String remoteName = remoteAddr.getDisplayName();
                        String type = "2";
                        String senderCompanyId = "";
                        String senderId = "";
                        // Username with '_' gives type "1" and is normalized first; one without
                        // '@' keeps type "2" and takes sender and company from the cached pair
                        // when present; one with '@' gives type "1" with the raw username as
                        // sender.
                        if (remoteNum.contains("_")) {
                            type = "1";
                            remoteNum = CallHelper.normalizeSecretaryAddress(remoteNum);
                            senderId = remoteNum;
                        }
                        else if (!remoteNum.contains("@")) {

                            Pair<String, String> r = CallHelper.getCachedPair(remoteNum);
                            if (r != null) {
                                senderId = r.first;
                                senderCompanyId = r.second;
                            }
                        }
                        else {
                            type = "1";
                            senderId = remoteNum;
                        }
                        UserInfo2 userInfo;
                        // Loaded for each log, so records saved while the activity is not running
                        // take the user from stored data.
                        if (MainActivity.isRunning()) {
                            userInfo = MainActivity.instance.userInfo;
                        }
                        else {
                            userInfo = UserInfo2.load(context);
                        }
                        CallHelper.saveCallRecord(context,
                                userInfo.currentUser, userInfo.companyId,
                                dateInMs,
                                remoteNum, remoteName, null, "",
                                type, senderCompanyId, senderId, "2", callStatus);
                    }
                    else {
                        // Logs from other hosts are kept in the core
                        continue;
                    }
                }
            }
            // Reached for outgoing logs, for incoming logs with a null address, and after saving
            // company-host logs; the continue above skips it for other hosts.
            core.removeCallLog(log);
        }
    }

    /**
     * A null core contributes zero, so the badge still reflects the stored counters.
     */
    public void refreshMissedCallCount() {
        Core core = LinphoneManager.getCore();
        int missedCount = 0;
        if (core != null) {
            missedCount = core.getMissedCallsCount();
        }
        applyMissedCallCount(missedCount);
    }

    /**
     * Badge total is the given count plus both preference counters plus missedCallCount; e.g. 2
     * from the core, 1 and 0 stored and 3 in the field give 6. When the total is not positive, all
     * counters are zeroed first and the badge is set to that total.
     */
    public void applyMissedCallCount(int missedCount) {
        Activity context = MainActivity.instance;
        String prefKey = "com.syriza.cmp.freecall".equals(context.getPackageName())
                ? "com.syriza.cmp" : context.getPackageName();
        SharedPreferences sp = context.getSharedPreferences(prefKey + ".preference.system", Context.MODE_PRIVATE);
        missedCount += sp.getInt("miss_call_count", 0)
                + sp.getInt("miss_call_count2", 0)
                + missedCallCount;
        if (missedCount > 0) {
            MainActivity.instance.setCallBadge(missedCount);
        }
        else {
            resetMissedCalls();
            MainActivity.instance.setCallBadge(missedCount);
        }
    }


    /**
     * Creates and starts a LinphoneContext only when none is ready, then starts LinphoneService;
     * nothing happens while the service is already ready.
     */
    public final void startLinphoneService() {
        Activity context = MainActivity.instance;
        if (!LinphoneService.isReady()) {
            if (!LinphoneContext.isReady()) {
                new LinphoneContext(context.getApplicationContext());
                LinphoneContext.instance().start(false);
                Log.i("[Generic Activity] Context created & started");
            }
            Log.i("[Generic Activity] Starting Service");
            // startService throws IllegalStateException when Android does not allow the app to
            // start a service, for example from the background; the error is only logged.
            try {
                context.startService(new Intent().setClass(context, LinphoneService.class));
            } catch (IllegalStateException ise) {
                Log.e("[Generic Activity] Couldn't start service, exception: ", ise);
            }
        }
    }

    /**
     * Expects grantResults to line up index by index with permissions; an empty array returns at
     * once.
     */
    public void onPermissionsResult(final String[] permissions, final int[] grantResults) {
        int size = permissions.length;
        if (size <= 0) {
            return;
        }

        for (int i = 0; i < size; i++) {
            Log.i("[Permission] " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
            } else if (permissions[i].equals(Manifest.permission.WRITE_CONTACTS)) {
            } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Storage access decides whether the device ringtone is used, and the choice is
                // written to both the stored preferences and the live manager so they agree.
                boolean readExternalStorage = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                LinphonePreferences.instance().enableDeviceRingtone(readExternalStorage);
                LinphoneManager.getInstance().enableDeviceRingtone(readExternalStorage);
            } else if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                LinphoneUtils.reloadVideoDevices();
            }
        }

    }

    /**
     * Dials from an intent whose data URI holds the address and whose extras describe the
     * receiver. A call record is saved before dialing, and the receiver fields are set so
     * reportCallRecord can report this call later.
     */
    public final void placeOutgoingCall(Intent newCall) {
        if (newCall == null) {
            return;
        }
        Activity context = MainActivity.instance;
        String addr = newCall.getData().getSchemeSpecificPart();
        String oriDialNumber = newCall.getStringExtra("ori_dialNumber");
        String type = newCall.getStringExtra("dialType");
        String chineseName = newCall.getStringExtra("chineseName");
        String englishName = newCall.getStringExtra("englishName");
        String receiverId = newCall.getStringExtra("receiverId");
        String receiverCompanyId = newCall.getStringExtra("receiverCompanyId");
        String displayName = newCall.getStringExtra("displayName");
        boolean videoEnabled = newCall.getBooleanExtra("isVideo", false);
        String conversationId = newCall.getStringExtra("conversationId");
        if(oriDialNumber==null)
            oriDialNumber=addr;
        String fullDisplayName = CallHelper.buildDisplayName(chineseName, englishName, displayName, oriDialNumber);
        // A non-empty receiverId for which CallHelper.hasAccount returns true stops the call with
        // an error toast before anything is recorded or dialed.
        if (receiverId != null && receiverId.length() > 0 && CallHelper.hasAccount(context,receiverId,null)) {
                showToast(context.getString(R.string.error_call_number)+context.getString(R.string.message_call_fail),Toast.LENGTH_LONG);
                return;
        }
        UserInfo2 userInfo = ((MainActivity)context).userInfo;
        // Saved with date 0 and the fixed direction and status codes "1" and "0", before the
        // address is rewritten, so the record keeps the number as dialed.
        CallHelper.saveCallRecord(context,
                userInfo.currentUser, userInfo.companyId, 0,
                oriDialNumber, chineseName, englishName, displayName,
                type, receiverCompanyId, receiverId, "1", "0");
        // This is normalize the SIP ID to DNS login uri
        addr = addr.toLowerCase(Locale.US).replace('@', '_') + "@" + "sip.example";
        dialType = type;
        // Save information of receiver
        this.receiverId = receiverId;
        this.receiverCompanyId = receiverCompanyId;
        this.originalDialNumber = oriDialNumber;
        this.isVideo = videoEnabled;
        // Only type "1" sends the custom headers, with an empty conversation id when the extra is
        // missing, and passes the video flag; other types use the plain call without video.
        if("1".equals(type)){
            ArrayList<Pair<String,String>> customHeaders = new ArrayList<>();
            customHeaders.add(new Pair<>("x-TMinviteP","0"));
            customHeaders.add(new Pair<>("x-ConversationID",(conversationId==null) ?"":conversationId));
            LinphoneManager.getCallManager().newOutgoingCall_CustomHeader(addr,fullDisplayName,videoEnabled,false,customHeaders);
        }
        else
            LinphoneManager.getCallManager().newOutgoingCall(addr,fullDisplayName);
    }

    /**
     * Plays a raw resource on the voice-call stream after a delay of loopTime milliseconds; the
     * player is never set to loop.
     */
    public final void playRingtone(final int resId, long loopTime) {
        MediaPlayer oldPlayer = ringtonePlayer;
        // The field is cleared before stop so the old player's completion callback no longer
        // matches; stopRingtone then gives back the audio mode and focus.
        if (oldPlayer != null) {
            ringtonePlayer = null;
            oldPlayer.stop();
            oldPlayer.release();
            stopRingtone();
        }
        ringtonePlayer = new MediaPlayer();
        final MediaPlayer player = ringtonePlayer;
        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            // From API N the AssetFileDescriptor overload is used directly; before that the file
            // descriptor is used with offset and length, or the whole descriptor when the declared
            // length is unknown (negative).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                player.setDataSource(MainActivity.instance.getResources().openRawResourceFd(resId));
            }
            else {
                AssetFileDescriptor descriptor = MainActivity.instance.getResources().openRawResourceFd(resId);
                if (descriptor.getDeclaredLength() < 0) {
                    player.setDataSource(descriptor.getFileDescriptor());
                }
                else {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(),
                            descriptor.getDeclaredLength());
                }
            }
            // Reacts only if this player is still current, so a finished player that was replaced
            // does not reset the audio for the new one.
            player.setOnCompletionListener(mediaPlayer -> {
                if ((ringtonePlayer != null) && (ringtonePlayer == mediaPlayer)) {
                    stopRingtone();
                }
            });
            // Synchronous prepare, so the data source must be readable now; an IOException ends
            // the method silently with the player left in the field.
            player.prepare();
            MainActivity.instance.getWindow().getDecorView().postDelayed(() -> {
                // The identity check stops a delayed start for a player that a later playRingtone
                // has already replaced; communication mode is set just before playback.
                if ((ringtonePlayer != null) && (ringtonePlayer == player)) {
                    try {
                        setCommunicationMode(this);
                        ringtonePlayer.start();
                    } catch (Exception e) {
                    }
                }
            }, loopTime);
        } catch (IOException e) {
        }
    }

    /**
     * Types "4", "5" and "6" need a CheckOutLineRequest and type "7" a CheckGlobalLineRequest
     * before dialing; the intent waits in pendingIntent for the listener. Any other type,
     * including null, dials at once through placeOutgoingCall.
     */
    public final void authorizeAndDial(Intent newCall, String number) {
        String type = newCall.getStringExtra("dialType");
        if ("5".equals(type) || "4".equals(type)|| "6".equals(type)|| "7".equals(type)) {
            Activity context = MainActivity.instance;
            UserInfo2 userInfo = ((MainActivity) context).userInfo;
            if ("5".equals(type) || "4".equals(type)|| "6".equals(type)) {
                pendingIntent = newCall;
                CheckOutLineRequest request = new CheckOutLineRequest(context, userInfo.currentUser, number, true);
                request.listener = new CallScreenBinder(this);
                ArrayList<KeyValuePair> m = new ArrayList<>();
                m.add(new KeyValuePair("Roles", "QCall"));
                ArrayList<Pair<String, String>> args = new ArrayList<>();
                // Arguments are read back from the request's fields, so they carry whatever the
                // constructor stored for the current user and number.
                args.add(new Pair<>("AccountID", request.accountId));
                args.add(new Pair<>("DialNumber", request.number));
                request.sendJsonRequest(args, request.context.getResources().getString(R.string.process_message_check_permission), m);
            }
            else if ("7".equals(type)) {
                pendingIntent = newCall;
                CheckGlobalLineRequest request = new CheckGlobalLineRequest(context, userInfo.currentUser, number, true);
                request.listener = new CallServiceBinder(this);
                ArrayList<KeyValuePair> m = new ArrayList<>();
                m.add(new KeyValuePair("Roles", "QCall"));
                ArrayList<Pair<String, String>> args = new ArrayList<>();
                args.add(new Pair<>("AccountID", request.accountId));
                args.add(new Pair<>("DialNumber", request.number));
                request.sendJsonRequest(args, request.context.getResources().getString(R.string.process_message_check_permission), m);
            }
        } else {
            placeOutgoingCall(newCall);
        }
    }


    public void exitApp() {
        // Call logs are turned into records while the core still exists, before the service that
        // holds it is stopped; a null number means no declined call is counted as missed.
        logMissedCalls(MainActivity.instance, null);
        Activity ctx = MainActivity.instance;
        ctx.finish();
        ctx.stopService(new Intent(Intent.ACTION_MAIN).setClass(ctx, LinphoneService.class));
    }

    public void requestOverlayPermission() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.SYSTEM_ALERT_WINDOW;
        List<String> permToRequest = new ArrayList<>();

        for (String p : permissions) {
            Activity context = MainActivity.instance;
            // Before Android M the package manager result is used; from M overlay access is not
            // granted at runtime, so Settings.canDrawOverlays decides.
            int granted = context.getPackageManager().checkPermission(p, context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = Settings.canDrawOverlays(context) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            Log.i("[Permission] " + p + " permission is " + (granted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            if (granted != PackageManager.PERMISSION_GRANTED) {
                permToRequest.add(p);
            }
        }

        if (permToRequest.size() > 0) {
            for (String k : permToRequest) {
                Log.i("[Permission] Requesting " + k + " permission");
            }
            String[] permArray = new String[permToRequest.size()];
            permArray = permToRequest.toArray(permArray);

            KeyguardManager keyguardManager = (KeyguardManager) MainActivity.instance.getSystemService(Context.KEYGUARD_SERVICE);
            // The request is skipped while the keyguard restricts input. Before M it is a runtime
            // request with request code 1; from M the overlay settings screen is opened.
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MainActivity.instance.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + MainActivity.instance.getPackageName())));
                } else {
                    PermissionRequester.requestPermissions(MainActivity.instance, permArray, 1);
                }
            }
        }
    }

    /**
     * Static, taking the handler whose audio fields it fills: it fetches the AudioManager lazily,
     * switches to MODE_IN_COMMUNICATION and, when Linphone is running, registers the handler's
     * token as playing communication audio.
     */
    public static void setCommunicationMode(IncomingCallHandler iCH) {
        if (iCH.audioManager == null) {
            iCH.audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
        }
        iCH.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (LinphoneManager.isInstantiated()) {
            if (iCH.audioFocusToken == null) {
                iCH.audioFocusToken = new Object();
            }
            LinphoneManager.getAudioManager().setIsPlayingAudioCommunication(iCH.audioFocusToken);
        }
    }

    /**
     * Does nothing until setCommunicationMode has set audioManager. Normal mode is restored only
     * when the core has no calls and the phone's call state is idle, so a live SIP or phone call
     * keeps its audio mode.
     */
    public final void stopRingtone() {
        if (audioManager != null) {
            Core core = LinphoneManager.getCore();
            if ((core == null || core.getCallsNb() == 0)
                    && TelephonyManager.CALL_STATE_IDLE
                    == ((TelephonyManager) MainActivity.instance.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            // Releases the same token object that setCommunicationMode registered.
            if (LinphoneManager.isInstantiated() && audioFocusToken != null) {
                LinphoneManager.getAudioManager().setStopPlayingAudioCommunication(audioFocusToken);
            }
        }
    }

    /**
     * Zeroes both preference counters, the in-memory count and the core's missed count, so every
     * part of applyMissedCallCount's sum becomes zero.
     */
    public void resetMissedCalls() {
        Context context = MainActivity.instance;
        String prefKey = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(prefKey)) {
            prefKey = "com.syriza.cmp";
        }
        SharedPreferences sp = context.getSharedPreferences(prefKey + ".preference.system", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("miss_call_count", 0);
        // commit writes synchronously, so the values are stored before the next read of the badge
        // total.
        editor.commit();
        editor = sp.edit();
        editor.putInt("miss_call_count2", 0);
        editor.commit();
        missedCallCount = 0;
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.resetMissedCallsCount();
        }
    }

    /**
     * Acts only when the static dialType is "1". With both receiver ids known it sends a push from
     * the current user, using the display name built from the stored Chinese and English names.
     * Otherwise it looks the receiver up from originalDialNumber, and a matching answer fills the
     * ids and calls this method again.
     */
    public final void reportCallRecord(boolean sendPushToBoth) {
        String chineseName;
        String englishName;
        Context context = MainActivity.instance;
        UserInfo2 userInfo = ((MainActivity) context).userInfo;
        if ("1".equals(dialType)) {
            if (!TextUtils.isEmpty(receiverCompanyId)
                    && !TextUtils.isEmpty(receiverId)) {
                String prefKey = context.getPackageName();
                if ("com.syriza.cmp.freecall".equals(prefKey)) {
                    prefKey = "com.syriza.cmp";
                }
                SharedPreferences sp = context.getSharedPreferences(prefKey + ".preference.system", Context.MODE_PRIVATE);
                chineseName = sp.getString("chinese_name", "");
                englishName = sp.getString("english_name", "");
                String displayName = CallHelper.buildDisplayName(chineseName, englishName, "", userInfo.currentUser);
                // Both branches differ only in the last argument, which is the value of
                // sendPushToBoth.
                if (sendPushToBoth) {
                    PushNotificationHelper.sendPushMessage(MainActivity.instance, userInfo.currentUser, userInfo.companyId,
                            userInfo.currentUser,
                            displayName,
                            receiverCompanyId, receiverId, true);
                }
                else {
                    PushNotificationHelper.sendPushMessage(MainActivity.instance, userInfo.currentUser, userInfo.companyId,
                            userInfo.currentUser,
                            displayName,
                            receiverCompanyId, receiverId, false);
                }
            }
            else if (!TextUtils.isEmpty(originalDialNumber)) {
                Bundle extras = new Bundle();
                // The flag rides in the request extras because the lookup answers later; the
                // callback passes it to the repeated call.
                extras.putBoolean("ForMissedCall",sendPushToBoth);
                AccountInfo accountInfo = CallHelper.getVoipSettings(MainActivity.instance);

                // An '@' means an account id and a person query is used; otherwise the number is
                // looked up through the VoIP account when settings exist, or as a company
                // extension when they don't.
                if (originalDialNumber.contains("@")) {
                    QueryPersonRequest request = new QueryPersonRequest(MainActivity.instance, originalDialNumber,
                            userInfo.companyId, userInfo.currentUser, false);
                    request.extras = extras;
                    request.listener = new QueryPersonRequest.PersonWithExtrasListener() {
                        @Override
                        public void onPersonLoaded(Context context, ContactRecord contact, Bundle extras) {
                            // A callback that arrives after the activity stopped is dropped, since
                            // the repeated call needs MainActivity.instance.
                            if (!MainActivity.isRunning()) { return; }
                            if (contact != null && contact.canUseVoip
                                && originalDialNumber != null && originalDialNumber.equalsIgnoreCase(contact.accountId)) {

                                // Ids are filled only while one is still empty; the repeated call
                                // then takes the push branch, so the recursion stops after one
                                // level.
                                if ((TextUtils.isEmpty(receiverCompanyId)
                                            || TextUtils.isEmpty(receiverId))
                                        && !TextUtils.isEmpty(contact.companyId)
                                        && !TextUtils.isEmpty(contact.accountId)) {

                                    receiverCompanyId = contact.companyId;
                                    receiverId = contact.accountId;
                                    reportCallRecord(extras.getBoolean("ForMissedCall"));
                                    // Records stored under the raw dialed number are linked to the
                                    // account and company that were found.
                                    CallHelper.updateCallRecords(context, originalDialNumber, contact.accountId, contact.companyId);
                                }
                            }
                        }
                        @Override
                        public void onPerson(Context context, ContactRecord contact) { }
                    };
                    request.queryPerson();
                }
                else {
                    if (accountInfo != null) {
                        PersonBySideCodeRequest request = new PersonBySideCodeRequest(MainActivity.instance, userInfo.companyId,
                                originalDialNumber, accountInfo.accountId, extras, false);
                        request.listener = new PersonBySideCodeRequest.ResponseHandler() {
                            @Override
                            public void handleResponse(Context context, String number, ContactRecord contact, Bundle extras) {
                                if (!MainActivity.isRunning()) { return; }
                                // Here the number must match exactly, while the account query
                                // above ignores case.
                                if (contact != null && contact.canUseVoip && number != null && number.equals(originalDialNumber)) {
                                    if ((TextUtils.isEmpty(receiverCompanyId)
                                            || TextUtils.isEmpty(receiverId))
                                            && !TextUtils.isEmpty(contact.companyId)
                                            && !TextUtils.isEmpty(contact.accountId)) {

                                        receiverCompanyId = contact.companyId;
                                        receiverId = contact.accountId;
                                        reportCallRecord(extras.getBoolean("ForMissedCall"));
                                        CallHelper.updateCallRecords(context, originalDialNumber, contact.accountId, contact.companyId);
                                    }
                                }
                            }
                        };
                        request.sendRequest();
                    }
                    else {
                        // Without VoIP settings the number is treated as an extension in the
                        // user's company; SessionListener gets this handler so it can use the
                        // receiver fields.
                        PersonByExtNumberRequest request = new PersonByExtNumberRequest(MainActivity.instance, userInfo.companyId,
                                originalDialNumber, extras, false);
                        request.listener = new SessionListener(this);
                        ArrayList<Pair<String, String>> args = new ArrayList<>();
                        args.add(new Pair<>("CompanyId", request.companyId));
                        args.add(new Pair<>("ExtensionNumber", request.extNumber));
                        request.sendJsonRequest(args, request.context.getResources().getString(R.string.loading_data), null);
                    }
                }
            }
        }
    }

    /**
     * Informational dialog on the main activity; the OK button only dismisses it.
     */
    public final void showUnauthorizedAppDialog() {
        new AlertDialog.Builder(MainActivity.instance).setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.freecall_fail_call)
                .setMessage(R.string.alert_message_call_no_authorized_external_app)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public final void showWrongNumberDialog() {
        new AlertDialog.Builder(MainActivity.instance).setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.freecall_fail_call)
                .setMessage(R.string.alert_message_call_wrong_number_external_app)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The extension lookup's listener: PersonByExtNumberRequest fills in the receiver of the
     * handler's pending call and reports the call record again.
     */
    public static class SessionListener implements PersonByExtNumberRequest.PersonListener {
        /**
         * The handler whose receiver fields and pending call this listener works with, as passed
         * from reportCallRecord.
         */
        public final IncomingCallHandler handler;

        public SessionListener(IncomingCallHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Opens CallActivity for a result with request code 19, passing the answer flag, an explicit
     * true or false camera flag, and the current user's company, account and names from the main
     * activity's user info.
     */
    public void openCallScreen(boolean fromAnswerCall, boolean turnOffCamera) {
        Activity context = MainActivity.instance;
        Intent intent = new Intent(context, CallActivity.class);
        UserInfo2 userInfo = ((MainActivity) context).userInfo;
        intent.putExtra("FromAnswerCall", fromAnswerCall);
        if(turnOffCamera)
            intent.putExtra("TurnOffCamera",true);
        else
            intent.putExtra("TurnOffCamera",false);
        intent.putExtra("CompanyId", userInfo.companyId);
        intent.putExtra("CurrentUser", userInfo.currentUser);
        intent.putExtra("ChineseName", userInfo.chineseName);
        intent.putExtra("EnglishName", userInfo.englishName);
        context.startActivityForResult(intent, 19);
    }
}

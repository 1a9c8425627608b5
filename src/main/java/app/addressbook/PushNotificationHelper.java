/*
 * Turns incoming push bundles into notifications or a start of the call service, and sends call
 * notices for another user through InsertMessagesRequest. showPushNotification parses the
 * "appparameter" JSON that buildPushParams produces and checks it against the signed-in user in
 * the system preferences. It then routes the push by its Type. handleCampaignPush builds such a
 * bundle locally, marked localPush and silent, and feeds it through the same path, so local and
 * server pushes share the same user filter and the same notification ids.
 */
package app.addressbook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.service.LinphoneService;

import app.config.PrefsUtil;
import app.intent.IntentInspector;

/**
 * Shows what a push carries. A push is a bundle of strings: "alert" (the text shown), "sound"
 * (empty for a silent one) and "appparameter" (see buildPushParams: whose push it is, and whether
 * it is a chat room's message, a call or a missed call); "localPush" marks one the app raised
 * itself. An instance is the callback the token listeners take.
 */
public class PushNotificationHelper extends IntentInspector {
    public static final String CHANNEL_ID = "push";

    /** "Missed call from 1001" or "Call from 1001". */
    public static String buildCallTitle(Context context, String dial, boolean missedCall) {
        // The dial string fills the format argument of the chosen string resource.
        return context.getString(missedCall ? R.string.push_title_missed_call : R.string.push_title_call, dial);
    }

    /** The "appparameter" of a push, a JSON object; Type is MissedCall, Chat (a room is named) or Call. */
    public static String buildPushParams(String chatRoomId, String dialNumber, String name, String userId, boolean missedCall) {
        JSONObject json = new JSONObject();
        try {
            // missedCall wins over a room id, and a null or empty room id gives Call; e.g. ("",
            // "1001", …, false) yields "Call". A null value is dropped from the object by put, so
            // optString later reads it as "".
            json.put("Type", missedCall ? "MissedCall" : (chatRoomId != null && chatRoomId.length() > 0 ? "Chat" : "Call"));
            json.put("ChatRoomID", chatRoomId);
            json.put("DialNumber", dialNumber);
            json.put("Name", name);
            json.put("UserId", userId);
        } catch (JSONException e) {
            // The keys are non-null constants and the values are strings, so put has no reason to
            // throw here; the exception is wrapped unchecked so callers need not catch it.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * A call wakes the call service, which then takes the SIP invite. Other pushes become a
     * notification that opens the app on their room or number, except a server push while the
     * main screen is in front, which shows it itself. A push for another user than the one signed
     * in here is dropped. The helper may be null.
     */
    public static void showPushNotification(Context context, Bundle data, PushNotificationHelper helper) {
        JSONObject params;
        try {
            String text = data.getString("appparameter");
            // A missing, empty or malformed appparameter becomes an empty object, so every
            // optString below yields "". Type "" then matches neither Call nor MissedCall, and the
            // push is shown as a chat with an empty key.
            params = text != null && text.length() > 0 ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            params = new JSONObject();
        }
        String packageName = context.getPackageName();
        // One package name maps to a shorter base name, as in ProductInfoRequest, so both read and
        // write the same system preference file and its "current_user".
        String user = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(packageName) ? "com.syriza.cmp" : packageName,
                ".preference.system", context, Context.MODE_PRIVATE).getString("current_user", "");
        String target = params.optString("UserId");
        // With nobody signed in, every push is dropped. A push with no UserId goes to whoever is
        // signed in, and the comparison ignores case, so "U01" matches "u01".
        if (user.length() == 0 || (target.length() > 0 && !target.equalsIgnoreCase(user))) {
            return;
        }
        String type = params.optString("Type");
        // This returns before the alert is checked, so a call push needs no alert text.
        if ("Call".equals(type)) {
            context.startService(new Intent(context, LinphoneService.class));
            return;
        }
        String alert = data.getString("alert");
        // getBoolean defaults to false, so only bundles that set localPush, such as those from
        // handleCampaignPush, still show while the main screen is in front.
        if (alert == null || alert.length() == 0 || (!data.getBoolean("localPush") && MainActivity.isInForeground())) {
            return;
        }

        boolean missedCall = "MissedCall".equals(type);
        String key = missedCall ? params.optString("DialNumber") : params.optString("ChatRoomID");
        // A missed call opens a tel URI on the dialled number, e.g. tel:1001; anything else opens
        // a chat URI on the room id.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromParts(missedCall ? "tel" : "chat", key, null));
        open.setClass(context, LauncherActivity.class);
        // The whole push bundle is carried as extras, so the launcher can read appparameter again.
        open.putExtras(data);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One notification per room or number: a newer push replaces the older one.
        int id = (type + ":" + key).hashCode();
        // The same id is the request code, so FLAG_UPDATE_CURRENT refreshes the extras of an
        // earlier pending intent for the same room or number.
        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        String sound = data.getString("sound");
        boolean silent = sound == null || sound.length() == 0;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the sound belongs to the channel, so silent pushes use a separate
            // "push_silent" channel. Creating an existing channel again does not change its sound,
            // so this can safely run on every push.
            String channelId = silent ? CHANNEL_ID + "_silent" : CHANNEL_ID;
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH);
            if (silent) {
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before API 26 there is no channel; the sound is turned on through setDefaults below.
            builder = new Notification.Builder(context);
        }
        String name = params.optString("Name");
        builder.setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(!missedCall && name.length() > 0 ? name : context.getString(R.string.app_name))
                .setContentText(alert)
                .setAutoCancel(true)
                .setContentIntent(pending);
        if (!silent) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        manager.notify(id, builder.build());
    }

    /**
     * Leaves the callee a notice of this call on the company server (SIPService/InsertMessagesByUsers):
     * with missedCall, a missed-call notice the callee's app lists and notifies (see
     * handleCampaignPush); otherwise only a wake-up for the callee's call service.
     */
    public static void sendPushMessage(Context context, String userId, String companyId, String senderId,
                                       String senderName, String receiverCompanyId, String receiverId, boolean missedCall) {
        // Settings may be null; each of the four site fields is then sent as "".
        app.model.AccountInfo settings = CallHelper.getVoipSettings(context);
        freecall.api.InsertMessagesRequest request = new freecall.api.InsertMessagesRequest(context, senderId, companyId,
                receiverId, settings == null ? "" : settings.comSiteCode, settings == null ? "" : settings.plant,
                settings == null ? "" : settings.compBxCode, settings == null ? "" : settings.callOutPrefixCode,
                buildCallTitle(context, senderName, missedCall), missedCall, java.util.UUID.randomUUID().toString(), false);
        request.listener = new InsertMessagesListener(userId, !missedCall);
        // The field list mirrors the request's fields, except ReceiverCompanyID, which comes
        // straight from the argument.
        java.util.ArrayList<android.util.Pair<String, String>> params = new java.util.ArrayList<>();
        params.add(new android.util.Pair<>("AccountID", request.accountId));
        params.add(new android.util.Pair<>("CompanyID", request.companyId));
        params.add(new android.util.Pair<>("Receiver", request.receiver));
        params.add(new android.util.Pair<>("ReceiverCompanyID", receiverCompanyId));
        params.add(new android.util.Pair<>("SideCode", request.sideCode));
        params.add(new android.util.Pair<>("Plant", request.plant));
        params.add(new android.util.Pair<>("PBXCode", request.pbxCode));
        params.add(new android.util.Pair<>("PrefixCode", request.prefixCode));
        params.add(new android.util.Pair<>("Content", request.content));
        params.add(new android.util.Pair<>("NeedsNotice", request.needsNotice ? "Y" : "N"));
        params.add(new android.util.Pair<>("MessageID", request.messageId));
        // No progress message and no headers, so the send runs without any UI.
        request.sendJsonRequest(params, null, null);
    }

    /**
     * Notifies a missed-call notice fetched from the server (the caller's name and id) as a local
     * push for this user. False when the notice names nobody, so nothing is shown.
     */
    public static boolean handleCampaignPush(Context context, String userId, String companyId, String name, String link) {
        // False only when both are null or empty; one of them is enough to build a notice.
        if ((name == null || name.length() == 0) && (link == null || link.length() == 0)) {
            return false;
        }
        // The id stands in for an empty name, e.g. name "" and link "1001" give "Missed call from
        // 1001".
        String caller = name == null || name.length() == 0 ? link : name;
        Bundle data = new Bundle();
        // An empty room id with missedCall true gives Type MissedCall; the link becomes DialNumber
        // and so the tel key and the notification id.
        data.putString("appparameter", buildPushParams("", link, caller, userId, true));
        data.putBoolean("localPush", true);
        data.putString("alert", buildCallTitle(context, caller, true));
        // A null sound sends the notice to the silent channel.
        data.putString("sound", null);
        showPushNotification(context, data, null);
        return true;
    }
}

/*
 * Shared helpers for the team-meeting screens. They provide a cached check that the H264 video
 * codec is present and enabled, with an alert when it is not, and a centered toast. They also
 * provide an analytics wrapper and a launcher for the member list activity that logs its opening.
 */
package app.pelronia.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.freecall.pelronia.TeamMemberListActivity;

import java.util.ArrayList;

import org.linphone.LinphoneManager;
import org.linphone.core.PayloadType;

import app.ui.AnalyticsLogger;
import parcel.MeetingRoom;
import parcel.ParcelData;

public class PelroNiaHelper {

    /**
     * Null until the first check, then holds the H264 result for the rest of the process. Later
     * calls skip the codec scan even if codec settings change.
     */
    public static Boolean videoCodecSupported;

    public static boolean checkPelroNiaSupport(Context context) {
        return checkH264Support(context, R.string.alert_message_team_meet_not_support);
    }

    /**
     * The first call scans the core's video payload types for MIME type H264 and caches its
     * enabled flag, or false if none is found. Every call that sees false shows an alert with the
     * given message resource.
     */
    public static boolean checkH264Support(Context context, int message) {
        if (videoCodecSupported == null) {
            boolean supported = false;
            for (PayloadType pt : LinphoneManager.getCore().getVideoPayloadTypes()) {
                if (pt.getMimeType().equals("H264")) {
                    supported = pt.enabled();
                    // Only the first H264 entry decides the result.
                    break;
                }
            }
            videoCodecSupported = supported;
        }
        if (!videoCodecSupported.booleanValue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(R.string.alert_title_team_meet_not_support)
                    .setMessage(message)
                    .setNegativeButton(R.string.ok, null)
                    .show();
        }
        return videoCodecSupported.booleanValue();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Passes two parallel entries: "PelroNia" with item and type, then param with target and
     * value.
     */
    public static void logPelroNiaEvent(Context context, String ownerId, String item, String type, String param, String target, String value) {
        // Example: item "StartFailed", type "2", param "", target "", value "msg" yields the pairs
        // ("PelroNia", "StartFailed", "2") and ("", "", "msg").
        AnalyticsLogger.logEvents(context, ownerId, new String[]{"PelroNia", param},
                new String[]{item, target},
                new String[]{type, value});
    }

    public static void openTeamMemberList(Context context, String ownerId, String ownerCompany,
                                          MeetingRoom team, ArrayList<ParcelData> members, boolean manually) {
        // team must be non-null, since its fields are read for the extras below.
        Intent it = new Intent(context, TeamMemberListActivity.class);
        it.putExtra("CurrentUser", ownerId);
        it.putExtra("CompanyId", ownerCompany);
        it.putExtra("team_id", team.teamId);
        it.putExtra("team_name", team.teamName);
        it.putExtra("team_create_name", team.createName);
        it.putExtra("team_room_type", team.roomType);
        it.putExtra("conversation_id", team.conversationId);
        it.putExtra("members", members);
        context.startActivity(it);

        // Logged after the activity is started; value "1" marks a manual open and "2" any other.
        logPelroNiaEvent(context, ownerId, "OpenView", "MemberPage", "", "", manually ? "1" : "2");
    }
}

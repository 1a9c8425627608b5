/*
 * Receives the result of adding members to a team. On success it logs a video or audio start event
 * carrying the team's dial number, then starts the team call. On failure it shows a short centered
 * toast and logs a failure event.
 */
package app.pelronia.ui;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.ralrivio.SipAccounts;
import app.freecall.pelronia.AddMembersToPelroNia;
import parcel.MeetingRoom;

public class CallStartListener implements AddMembersToPelroNia.Callback {
    public final String ownerId;

    public CallStartListener(String ownerId) {
        super();
        this.ownerId = ownerId;
    }

    @Override
    public void onResult(Context context, boolean result, MeetingRoom team, String message) {
        if (result) {
            PelroNiaHelper.logPelroNiaEvent(context, ownerId, team.isVideo() ? "StartVideo" : "StartAudio", "2", "DialNumber", team.dialNumber, "");
            SipAccounts.startTeamCall(team);
        } else {
            // With a non-null message, that text is both shown and logged. A null message falls
            // back to the generic failure string resource, and the logged value is left empty.
            if (message != null) {
                PelroNiaHelper.showToast(context, message, Toast.LENGTH_SHORT);
                PelroNiaHelper.logPelroNiaEvent(context, ownerId, "StartFailed", "2", "", "", message);
            } else {
                PelroNiaHelper.showToast(context, context.getString(R.string.alert_message_team_meet_call_failed), Toast.LENGTH_SHORT);
                PelroNiaHelper.logPelroNiaEvent(context, ownerId, "StartFailed", "2", "", "", "");
            }
        }
    }
}

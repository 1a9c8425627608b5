/*
 * Handles the outcome of the add-members request started from the add-member activity. A non-null
 * teamId means an existing team is being edited, and a null one means a new meeting is being
 * started; the two cases get different toasts, and only new meetings are logged through
 * PelroNiaHelper. On success the meeting, the current member list and the adapter's modified flag
 * go back to the caller as an OK result before the activity finishes. On failure the activity
 * stays open.
 */
package com.syriza.cmp.freecall.pelronia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.freecall.pelronia.AddMembersToPelroNia;
import app.pelronia.ui.PelroNiaHelper;
import parcel.MeetingRoom;

public class AddTeamMemberActivityInviteListener implements AddMembersToPelroNia.Callback {
	public final AddTeamMemberTabHostActivity activity;

	public AddTeamMemberActivityInviteListener(AddTeamMemberTabHostActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Context context, boolean e_isSuccess, final MeetingRoom share, String errMsg) {
		if (e_isSuccess) {
			if (activity.teamId != null) {
				Toast.makeText(context,
						R.string.alert_message_team_meet_invite_remove_success, Toast.LENGTH_SHORT).show();
			} else {
          		Toast.makeText(context,
          				R.string.alert_message_team_meet_invite_success, Toast.LENGTH_SHORT).show();

				PelroNiaHelper.logPelroNiaEvent(context, activity.currentUser, share.isVideo() ? "StartVideo" : "StartAudio",
							"3", "DialNumber", share.dialNumber, "");
			}
			// The extras carry the meeting under team_meet, the adapter's live list under members,
			// and the adapter's modified flag under is_modified.
			Intent data = new Intent();
			data.putExtra("team_meet", share);
			data.putParcelableArrayListExtra("members", activity.memberAdapter.members);
			data.putExtra("is_modified", activity.memberAdapter.modified);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		} else {
			// A server error message, when present, replaces the generic failure strings, and it
			// is logged only for new meetings.
			if (errMsg != null) {
				Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
				if (activity.teamId == null) {
					PelroNiaHelper.logPelroNiaEvent(context, activity.currentUser, "StartFailed", "3", "", "", errMsg);
				}
			} else if (activity.teamId != null) {
				Toast.makeText(context,
						R.string.alert_message_team_meet_invite_remove_failed, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context,
						R.string.alert_message_team_meet_invite_failed, Toast.LENGTH_SHORT).show();
				PelroNiaHelper.logPelroNiaEvent(context, activity.currentUser, "StartFailed", "3", "", "", "");
			}
		}
	}
}

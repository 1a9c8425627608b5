/*
 * Handles the add-members result for the fragment form of the screen, with the same toast and
 * logging choices as the activity listener: a non-null teamId means an existing team is being
 * edited, and a null one means a new meeting whose start or failure is logged. A fragment cannot
 * call setResult, so success stores the code and intent in the fragment's resultCode and
 * resultIntent fields and then leaves through goBack.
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

public class AddTeamMemberFragmentInviteListener implements AddMembersToPelroNia.Callback {
	public final AddTeamMemberTabFragment fragment;

	public AddTeamMemberFragmentInviteListener(AddTeamMemberTabFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResult(Context context, boolean e_isSuccess, final MeetingRoom share, String errMsg) {
		if (e_isSuccess) {
			if (fragment.teamId != null) {
				Toast.makeText(context,
						R.string.alert_message_team_meet_invite_remove_success, Toast.LENGTH_SHORT).show();
			} else {
          		Toast.makeText(context,
          				R.string.alert_message_team_meet_invite_success, Toast.LENGTH_SHORT).show();

				PelroNiaHelper.logPelroNiaEvent(context, fragment.currentUser, share.isVideo() ? "StartVideo" : "StartAudio",
							"3", "DialNumber", share.dialNumber, "");
			}
			Intent data = new Intent();
			data.putExtra("team_meet", share);
			data.putParcelableArrayListExtra("members", fragment.memberAdapter.members);
			data.putExtra("is_modified", fragment.memberAdapter.modified);
			// These fields stay at 0 and null unless this success path runs, and they must be set
			// before goBack so they are in place when the back press is handled.
			fragment.resultCode = Activity.RESULT_OK;
			fragment.resultIntent = data;
			fragment.goBack();
		} else {
			if (errMsg != null) {
				Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
				if (fragment.teamId == null) {
					PelroNiaHelper.logPelroNiaEvent(context, fragment.currentUser, "StartFailed", "3", "", "", errMsg);
				}
			} else if (fragment.teamId != null) {
				Toast.makeText(context,
						R.string.alert_message_team_meet_invite_remove_failed, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context,
						R.string.alert_message_team_meet_invite_failed, Toast.LENGTH_SHORT).show();
				PelroNiaHelper.logPelroNiaEvent(context, fragment.currentUser, "StartFailed", "3", "", "", "");
			}
		}
	}
}

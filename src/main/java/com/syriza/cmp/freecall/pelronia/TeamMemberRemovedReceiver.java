/*
 * Reacts to a member-removed notification by looking for the removed user id among the names in
 * the member list activity's adapter, and redraws the list only if a name matches ignoring case. A
 * missing list or a null or empty user id ends the handling early, and the first match stops the
 * scan.
 */
package com.syriza.cmp.freecall.pelronia;

import app.ui.ResultCallback;

import android.os.Bundle;

import parcel.ParcelData;

public class TeamMemberRemovedReceiver implements ResultCallback  {
	public final TeamMemberListActivity activity;

	public TeamMemberRemovedReceiver(TeamMemberListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Bundle bundle, String message) {
		String user = bundle.getString("userid");
		TeamMemberListActivity.MemberListAdapter adapter = activity.adapter;
		if (adapter.members == null || user == null || user.length() == 0)
			return;

		boolean refresh = false;
		for (ParcelData member : adapter.members) {
			String name = member.name;
			if (name != null && name.length() > 0 && user.equalsIgnoreCase(name)) {
				refresh = true;
				break;
			}
		}
		if (refresh) {
			adapter.notifyDataSetChanged();
		}
	}
}

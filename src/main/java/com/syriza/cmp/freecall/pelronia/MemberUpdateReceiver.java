/*
 * Reacts to a result bundle carrying a user id by repainting the team fragment's lists that show
 * that user, without changing their data. The suggestion popup is checked only while it is showing
 * in search mode 2, and the selected-members list is checked every time. A null or empty id
 * refreshes nothing.
 */
package com.syriza.cmp.freecall.pelronia;

import app.ui.ResultCallback;

import android.os.Bundle;

import app.model.UserProfile;
import parcel.ParcelData;

public class MemberUpdateReceiver implements ResultCallback {
	public final TeamMemberListFragment panel;

	public MemberUpdateReceiver(TeamMemberListFragment panel) {
		this.panel = panel;
	}

	@Override
	public void onResult(Bundle result, String callbackTag) {
		String userid = result.getString("userid");
		boolean update = false;
		if (this.panel.filterView.isPopupShowing() && this.panel.searchMode == 2) {
			update = false;
			if (!(userid == null || userid.length() == 0)) {
				for (UserProfile item : this.panel.suggestionAdapter.currentItems) {
					// Only account types 2, 3 and 4 count, and ids are compared ignoring case.
					if ((item.accountType == 4 || item.accountType == 3 || item.accountType == 2) && userid.equalsIgnoreCase(item.userId)) {
						update = true;
						break;
					}
				}

				if (update) {
					this.panel.suggestionAdapter.notifyDataSetChanged();
				}
			}
		}

		if (!(userid == null || userid.length() == 0)) {
			boolean found = false;
			for (ParcelData member : this.panel.selectedAdapter.members) {
				if (userid.equalsIgnoreCase(member.name)) {
					found = true;
					break;
				}
			}

			if (found) {
				this.panel.selectedAdapter.notifyDataSetChanged();
			}
		}
	}
}

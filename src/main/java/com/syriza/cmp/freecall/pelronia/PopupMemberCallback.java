/*
 * Fills the team fragment's suggestion popup with employees returned by a partner employee lookup,
 * turning each UserProfile2 into a UserProfile. Results that arrive after the fragment's view is
 * gone or the popup has closed are dropped.
 */
package com.syriza.cmp.freecall.pelronia;

import android.content.Context;

import app.contact.api.PartnerEmployeeRequest;
import app.model.UserProfile;
import app.model.UserProfile2;

import java.util.ArrayList;

public class PopupMemberCallback implements PartnerEmployeeRequest.PartnerEmployeeListener {
	public final TeamMemberListFragment panel;

	public PopupMemberCallback(TeamMemberListFragment panel) {
		this.panel = panel;
	}

	@Override
	public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> employees) {
		if (this.panel.getView() != null && this.panel.filterView.isPopupShowing()) {
			ArrayList<UserProfile> profiles = null;
			// A null or empty result leaves profiles null, which shows the empty-results state
			// instead of a list.
			if (employees != null && employees.size() > 0) {
				profiles = new ArrayList<UserProfile>();
				for (UserProfile2 employee : employees) {
					String team = employee.chineseName;
					// Falls back to the English name when the Chinese name is null.
					if (team == null) {
						team = employee.englishName;
					}
					// The display text joins both names with a space.
					profiles.add(new UserProfile(team, employee.accountId, employee.chineseName + " " + employee.englishName, employee.groupName, 10));
				}
			}

			if (profiles != null) {
				this.panel.suggestionAdapter.setItems(profiles);
			} else {
				this.panel.suggestionAdapter.showEmptyResults();
			}
		}
	}
}

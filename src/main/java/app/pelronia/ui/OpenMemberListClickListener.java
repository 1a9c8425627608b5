/*
 * Opens the team member list screen for the panel's team, passing the adapter's members and
 * marking the open as manual.
 */
package app.pelronia.ui;

import android.view.View;

import com.syriza.cmp.freecall.pelronia.TeamMemberPanel;

import java.util.ArrayList;

import parcel.ParcelData;

public class OpenMemberListClickListener implements View.OnClickListener {
    public final TeamMemberPanel panel;

    public OpenMemberListClickListener(TeamMemberPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        ArrayList<ParcelData> members = panel.adapter.members;
        // A null or empty member list makes the click do nothing.
        if ((members != null) && (members.size() > 0))
            PelroNiaHelper.openTeamMemberList(panel.getContext(), panel.teamId, panel.companyId, panel.team, members, true);
    }
}

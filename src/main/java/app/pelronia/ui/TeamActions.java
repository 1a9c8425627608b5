/*
 * Static helpers that route a team from the chat tab to one of three actions. showTeam offers
 * call, members and edit. The call path runs two requests in order: it first queries the team's
 * members and only then sends them to AddMembersToPelroNia. The edit and new-team paths both open
 * the same picker activity built by pickerIntent. The user and company ids are always read from
 * UserSession at the moment each helper runs.
 */
package app.pelronia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.freecall.pelronia.AddTeamMemberTabHostActivity;

import java.util.ArrayList;

import app.config.UserSession;
import app.freecall.pelronia.AddMembersToPelroNia;
import app.freecall.pelronia.QueryTeamMembersTask;
import parcel.MeetingRoom;
import parcel.ParcelData;

/**
 * The chat tab's ways into the teams: the member picker for a new team, and for a team row a
 * call, its member list or its member picker.
 */
public class TeamActions {

    /** A new team: the picker without team_id. */
    public static void newTeam(Fragment fragment) {
        // Only valid while the fragment is attached to an activity, since getActivity supplies the
        // Context for the intent.
        fragment.startActivity(pickerIntent(fragment.getActivity(), null));
    }

    public static void showTeam(final Context context, final MeetingRoom team) {
        CharSequence[] items = {context.getString(R.string.team_call), context.getString(R.string.team_members),
                context.getString(R.string.team_edit)};
        new AlertDialog.Builder(context)
                .setTitle(team.teamName)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the order of the items array: 0 is call, 1 is members, and
                        // any other index opens the picker for editing, so reordering items
                        // requires reordering these branches.
                        if (which == 0) {
                            startCall(context, team);
                        } else if (which == 1) {
                            PelroNiaHelper.openTeamMemberList(context, UserSession.userId, UserSession.companyId, team, null, true);
                        } else {
                            context.startActivity(pickerIntent(context, team));
                        }
                    }
                })
                .show();
    }

    /**
     * Starts the team's meeting with its current members; CallStartListener dials the room the
     * server answers with.
     */
    public static void startCall(Context context, final MeetingRoom team) {
        QueryTeamMembersTask query = new QueryTeamMembersTask(context, team.teamId, true);
        query.callback = new QueryTeamMembersTask.Callback() {
            @Override
            public void onResult(Context context, ArrayList<ParcelData> members) {
                // A null list marks a failed query: a short toast is shown and no call is started.
                if (members == null) {
                    PelroNiaHelper.showToast(context, context.getString(R.string.alert_message_team_meet_call_failed), Toast.LENGTH_SHORT);
                    return;
                }
                // The fetched members are sent together with the team's id, name, room type and
                // conversation, plus the session's company and user.
                AddMembersToPelroNia start = new AddMembersToPelroNia(context, UserSession.companyId, UserSession.userId,
                        team.teamId, team.teamName, team.roomType, team.conversationId, members, true);
                start.callback = new CallStartListener(UserSession.userId);
                start.sendAddMembersRequest();
            }
        };
        query.sendQueryTeamMembersRequest();
    }

    /** The picker's extras: the user, and for an existing team its fields (team_id edits it). */
    static Intent pickerIntent(Context context, MeetingRoom team) {
        Intent intent = new Intent(context, AddTeamMemberTabHostActivity.class);
        intent.putExtra("CurrentUser", UserSession.userId);
        intent.putExtra("CompanyId", UserSession.companyId);
        // For example, newTeam passes null and gets only CurrentUser and CompanyId, while the edit
        // option passes the row's team and adds five more extras.
        if (team != null) {
            intent.putExtra("team_id", team.teamId);
            intent.putExtra("team_name", team.teamName);
            intent.putExtra("team_create_name", team.createName);
            intent.putExtra("team_room_type", team.roomType);
            intent.putExtra("conversation_id", team.conversationId);
        }
        return intent;
    }
}

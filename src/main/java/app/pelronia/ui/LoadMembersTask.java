/*
 * Reloads a team's members for the list activity. When run on a live activity, it sends a
 * room-members query for the activity's groupId. In the callback, non-null results go to
 * updateMembers.
 */
package app.pelronia.ui;

import android.content.Context;

import com.syriza.cmp.freecall.pelronia.TeamMemberListActivity;

import java.util.ArrayList;

import app.freecall.pelronia.QueryFsRoomMembersTask;
import parcel.ParcelData;

public class LoadMembersTask implements Runnable {
    public final TeamMemberListActivity activity;

    public LoadMembersTask(TeamMemberListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.destroyed) {
            QueryFsRoomMembersTask task = new QueryFsRoomMembersTask(activity, activity.groupId, false);
            task.callback = new QueryFsRoomMembersTask.Callback() {
                @Override
                public void onResult(Context ctxt, ArrayList<ParcelData> data) {
                    // destroyed is checked again because the activity may be destroyed between
                    // sending and the result; null data is dropped silently.
                    if (!activity.destroyed && data != null) {
                        activity.updateMembers(data);
                    }
                }
            };
            task.sendQueryFsRoomMembersRequest();
        }
    }
}

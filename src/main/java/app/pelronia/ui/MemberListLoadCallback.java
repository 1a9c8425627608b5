/*
 * Handles a room-members query result for the list activity: non-null data goes to updateMembers,
 * while null data shows a short failure toast.
 */
package app.pelronia.ui;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.freecall.pelronia.TeamMemberListActivity;

import java.util.ArrayList;

import app.freecall.pelronia.QueryFsRoomMembersTask;
import parcel.ParcelData;

public class MemberListLoadCallback implements QueryFsRoomMembersTask.Callback {

    public final TeamMemberListActivity activity;

    public MemberListLoadCallback(TeamMemberListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Context context, ArrayList<ParcelData> data) {
        // An empty but non-null list still reaches updateMembers; only null counts as failure.
        if (data != null) {
            activity.updateMembers(data);
        } else {
            Toast.makeText(context, R.string.get_agreement_failed, Toast.LENGTH_SHORT).show();
        }
    }
}

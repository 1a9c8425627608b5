/*
 * Handles the result of the room-member query for a meeting room. When members come back it opens
 * the team member list, when the list is empty it reloads the owning ChatRoomFragment's data, and
 * when no list arrives it shows a failure toast.
 */
package app.chat.ui;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.config.UserSession;
import app.freecall.pelronia.QueryFsRoomMembersTask;
import app.pelronia.ui.PelroNiaHelper;
import parcel.MeetingRoom;
import parcel.ParcelData;

public class AgreementCallback implements QueryFsRoomMembersTask.Callback {

    public final ChatRoomFragment ownerFragment;
    public final MeetingRoom resultCallback;

    public AgreementCallback(ChatRoomFragment ownerFragment, MeetingRoom resultCallback) {
        this.ownerFragment = ownerFragment;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(Context context, final ArrayList<ParcelData> parcels) {
        // A null list counts as a failed query, while an empty list is a successful query that
        // found nobody.
        if(parcels != null){
            if(parcels.size() > 0){
                PelroNiaHelper.openTeamMemberList(context, UserSession.userId, UserSession.companyId, resultCallback, parcels, false);
            }
            else{
                ownerFragment.loadData(context, true);
            }
        }
        else{
            Toast.makeText(context, R.string.get_agreement_failed, Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Room-type dialog handler for the fragment: it dismisses the dialog, stores "2" for the first
 * option and "1" for any other in teamRoomType, then calls confirmInvite.
 */
package app.pelronia.ui;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.pelronia.AddTeamMemberTabFragment;

public class MemberTypeDialogListener implements DialogInterface.OnClickListener {
    public final AddTeamMemberTabFragment host;

    public MemberTypeDialogListener(AddTeamMemberTabFragment host) {
        super();
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        host.teamRoomType = which == 0 ? "2" : "1";
        host.confirmInvite();
    }
}

/*
 * Handles the room-type choice dialog: it dismisses the dialog, maps the first option (which == 0)
 * to room type "2" and any other option to "1", then asks the activity to confirm and invite.
 */
package app.pelronia.ui;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.pelronia.AddTeamMemberTabHostActivity;

public class AddTeamTypeDialogListener implements DialogInterface.OnClickListener {
    public final AddTeamMemberTabHostActivity host;

    public AddTeamTypeDialogListener(AddTeamMemberTabHostActivity host) {
        super();
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        host.roomType = which == 0 ? "2" : "1";
        host.confirmAndInvite();
    }
}

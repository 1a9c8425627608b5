package app.addressbook.ui;

import android.content.DialogInterface;

import app.addressbook.CallHelper;
import app.model.AccountInfo;

/**
 * Dialog handler that places a call with the stored number, either with the VoIP prefix (option 0)
 * or as is.
 */
public class GroupDialogListener implements DialogInterface.OnClickListener {
    public final ContactDetailFragment fragment;
    public final String data;

    public GroupDialogListener(ContactDetailFragment fragment, String data) {
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0) {
            AccountInfo voipSettings = CallHelper.getVoipSettings(fragment.getActivity());
            // Joins PBX code, site code, call-out prefix code and number in that order. A null field becomes
            // the text "null".
            String phoneNumber = voipSettings.compBxCode + voipSettings.comSiteCode + voipSettings.callOutPrefixCode + data;
            fragment.placeCall(true, phoneNumber, "5", true);
        } else {
            // Any choice other than 0 calls the raw number with the first flag false.
            fragment.placeCall(false, data, "5", true);
        }
    }
}

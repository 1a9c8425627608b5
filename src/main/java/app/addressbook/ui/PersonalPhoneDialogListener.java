package app.addressbook.ui;

import android.content.DialogInterface;

import app.addressbook.CallHelper;
import app.model.AccountInfo;

/**
 * Choice handler of ContactDetailFragment's phone dialog: item 0 calls the number through the
 * company line with the VoIP prefix, any other item calls it as is. Both log phoneType "4".
 */
public class PersonalPhoneDialogListener implements DialogInterface.OnClickListener {
    public final ContactDetailFragment fragment;
    public final String number;

    public PersonalPhoneDialogListener(ContactDetailFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0) {
            AccountInfo voipSettings = CallHelper.getVoipSettings(fragment.getActivity());
            String phoneNumber = voipSettings.compBxCode + voipSettings.comSiteCode + voipSettings.callOutPrefixCode + number;
            fragment.placeCall(true, phoneNumber, "4", true);
        } else {
            fragment.placeCall(false, number, "4", true);
        }
    }
}

package app.addressbook.ui;

import android.content.DialogInterface;

import app.model.AccountInfo;
import app.addressbook.CallHelper;

public class ContactSendListener implements DialogInterface.OnClickListener {

    public final ContactDetailFragment controller;
    public final String number;

    public ContactSendListener(ContactDetailFragment controller, String number) {
        this.controller = controller;
        this.number     = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 dials with the account's PBX code, site code and call-out prefix code in front,
        // joined with no separators. Other items dial the number unchanged.
        if (which == 0) {
            AccountInfo info = CallHelper.getVoipSettings(controller.getActivity());
            String _no = info.compBxCode + info.comSiteCode + info.callOutPrefixCode + number;
            controller.placeCall(true, _no, "4", true);
        } else {
            controller.placeCall(false, number, "4", true);
        }
    }
}

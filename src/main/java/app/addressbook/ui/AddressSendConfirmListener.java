package app.addressbook.ui;

import android.content.DialogInterface;

import app.model.AccountInfo;
import app.addressbook.CallHelper;
import com.syriza.cmp.addressbook.AddressBookDetailFragment;

public class AddressSendConfirmListener implements DialogInterface.OnClickListener {

    public final AddressBookDetailFragment fragment;
    public final String number;

    public AddressSendConfirmListener(AddressBookDetailFragment fragment, String number) {
        this.fragment = fragment;
        this.number  = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 dials with the account's PBX code, site code and call-out prefix code in front of
        // the number; any other item dials the number unchanged.
        if (which == 0) {
            AccountInfo  vinfo = CallHelper.getVoipSettings(fragment.getActivity());
            // The parts are joined with no separators, so each one must already be in dialable
            // form.
            String _no = vinfo.compBxCode + vinfo.comSiteCode + vinfo.callOutPrefixCode + number;
            fragment.dial(true, _no, "5", true);
        }
        else {
            fragment.dial(false, number, "5", true);
        }
    }
}

package app.addressbook.ui;

import android.content.DialogInterface;

import app.model.AccountInfo;
import app.addressbook.CallHelper;
import com.syriza.cmp.addressbook.AddressBookDetailFragment2;

public class AddressActionListener implements DialogInterface.OnClickListener {

    public final AddressBookDetailFragment2 fragment;
    public final String number;

    public AddressActionListener(AddressBookDetailFragment2 fragment, String number) {
        this.fragment = fragment;
        this.number   = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 dials with the account's PBX code, site code and call-out prefix code in front,
        // joined with no separators. Other items dial the number unchanged.
        if (which == 0) {
            AccountInfo vinfo = CallHelper.getVoipSettings(fragment.getActivity());
            String _no = vinfo.compBxCode + vinfo.comSiteCode + vinfo.callOutPrefixCode + number;
            fragment.callNumber(true, _no, "5", true);
        } else {
            fragment.callNumber(false, number, "5", true);
        }
    }
}

/*
 * Handles a tap in a call-choice dialog for an address-book detail fragment. Index 0 places a VoIP
 * call and any other index a GSM call, both through host.dial with phone type "3" and the
 * permission check turned on.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookDetailFragment;

public class PhoneCallDialogListener implements DialogInterface.OnClickListener{
    public final AddressBookDetailFragment host;
    public final String prefix;
    public final String number;

    /**
     * prefix is appended to the host's companyPbxCode for the VoIP dial, and number is dialled
     * unchanged over GSM.
     */
    public PhoneCallDialogListener(AddressBookDetailFragment host, String prefix, String number) {
        this.host = host;
        this.prefix = prefix;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 dials qcall as companyPbxCode followed by prefix; any other index dials the plain
        // number over GSM.
        switch (which) {
            case 0:
                String realNumber = host.qcallContact.companyPbxCode+prefix;
                host.dial(true, realNumber, "3", true);
                break;
            default:
                host.dial(false, number, "3", true);
                break;
        }
    }
}

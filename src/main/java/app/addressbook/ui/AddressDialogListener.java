/*
 * Click handler for a call-choice dialog on AddressBookDetailFragment2. Item 0 calls through the
 * contact's company PBX by joining companyPbxCode with the label field. Any other item calls the
 * stored number directly. Both branches pass "3" and true to callNumber; only the first argument
 * and the number differ.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;

public class AddressDialogListener implements DialogInterface.OnClickListener {

    public final AddressBookDetailFragment2 fragment;
    public final String label;
    public final String number;

    public AddressDialogListener(AddressBookDetailFragment2 fragment, String label, String number) {
        this.fragment = fragment;
        this.label    = label;
        this.number   = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 puts the contact's company PBX code in front of label, not number, with no separator.
        if (which == 0) {
            String _no = fragment.qcallInfo.companyPbxCode + label;
            fragment.callNumber(true, _no, "3", true);
        } else {
            fragment.callNumber(false, number, "3", true);
        }
    }
}

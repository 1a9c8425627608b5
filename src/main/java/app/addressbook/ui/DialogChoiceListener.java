package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;

/**
 * Two-choice dialog listener: the first item calls the number with the dial
 * prefix, any other item calls the fallback number.
 */
public class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final AddressBookDetailFragment2 owner;
    public final String prefix;
    public final String fallback;

    public DialogChoiceListener(AddressBookDetailFragment2 owner, String prefix, String fallback) {
        this.owner = owner;
        this.prefix = prefix;
        this.fallback = fallback;
    }

    /**
     * Item order matters: index 0 dials the contact's PBX code plus the stored prefix; every other index
     * dials the fallback number unchanged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // Example: PBX code "9" and prefix "123" dial "9123".
            String number = owner.qcallInfo.companyPbxCode + prefix;
            owner.callNumber(true, number, "2", true);
        } else {
            AddressBookDetailFragment2 instance = owner;
            String number = fallback;
            instance.callNumber(false, number, "2", true);
        }
    }
}

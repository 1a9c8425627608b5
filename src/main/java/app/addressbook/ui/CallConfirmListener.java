/*
 * Reacts to a choice in a dial dialog by handing a number to the detail fragment's callNumber. The
 * prefix parts come from CallHelper's VoIP settings, which are read again on each click.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;
import app.addressbook.CallHelper;
import app.model.AccountInfo;

public class CallConfirmListener implements DialogInterface.OnClickListener {
        public final AddressBookDetailFragment2 contactFragment;
        public final String suffix;
        public CallConfirmListener(AddressBookDetailFragment2 fragment, String suffix) {
            this.contactFragment = fragment;
            this.suffix = suffix;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Button 0 dials compBxCode + comSiteCode + callOutPrefixCode + suffix as plain string
            // concatenation, so "1", "23", "45" and "678" give "12345678". Any other button dials
            // the suffix alone. Both use dial type "4".
            if (which == 0) {
                // Read at click time, so settings changed after the dialog was built still apply.
                AccountInfo accountInfo = CallHelper.getVoipSettings(contactFragment.getActivity());
                String number = accountInfo.compBxCode + accountInfo.comSiteCode + accountInfo.callOutPrefixCode + this.suffix;
                // The first flag is true for the prefixed number and false in the other branch,
                // where the bare suffix is dialled.
                contactFragment.callNumber(true, number, "4", true);
            } else {
                contactFragment.callNumber(false, this.suffix, "4", true);
            }
        }
    }

package app.addressbook.ui;

import android.content.DialogInterface;

import app.addressbook.CallHelper;
import app.model.AccountInfo;

import com.syriza.cmp.addressbook.AddressBookDetailFragment;

/**
 * Dialog handler that dials the stored number, either with the VoIP prefix (option 0) or as is.
 */
public class ContactSaveDialogListener implements DialogInterface.OnClickListener {
    public final AddressBookDetailFragment contactsFragment;
    public final String data;

    public ContactSaveDialogListener(AddressBookDetailFragment contactsFragment, String data) {
        this.contactsFragment = contactsFragment;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0) {
            AccountInfo voipSettings = CallHelper.getVoipSettings(contactsFragment.getActivity());
            // Joins PBX code, site code, call-out prefix code and number in that order. For example, "9",
            // "12" and "34" with "5678" give "912345678". A null field becomes the text "null".
            String number = voipSettings.compBxCode + voipSettings.comSiteCode + voipSettings.callOutPrefixCode + data;
            contactsFragment.dial(true, number, "4", true);
        } else {
            // Any choice other than 0 dials the raw number with the first flag false.
            contactsFragment.dial(false, data, "4", true);
        }
    }
}

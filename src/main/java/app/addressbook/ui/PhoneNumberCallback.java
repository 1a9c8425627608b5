/*
 * Passes a number confirmed through CallHelper to the detail fragment's callNumber with dial type
 * "1" and both flags true, where CallConfirmListener uses type "4".
 */
package app.addressbook.ui;

import android.content.Context;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;
import app.addressbook.CallHelper;

public class PhoneNumberCallback implements CallHelper.ConfirmCallback {

    public final AddressBookDetailFragment2 contactFragment;
    public PhoneNumberCallback(AddressBookDetailFragment2 fragment) {
        contactFragment = fragment;
    }
    @Override
    public void onConfirm(Context context, String number) {
        contactFragment.callNumber(true, number, "1", true);
    }
}

/*
 * After the user confirms, places a call from ContactDetailFragment to the confirmed number,
 * passing true, "1" and true.
 */
package app.addressbook.ui;

import android.content.Context;

import app.addressbook.CallHelper;

public class SyncCallback implements CallHelper.ConfirmCallback {

    public final ContactDetailFragment controller;

    public SyncCallback(ContactDetailFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onConfirm(Context context, String number) {
        controller.placeCall(true, number, "1", true);
    }
}

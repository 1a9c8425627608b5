/*
 * Dialog handler that deletes one phonebook entry. On any button, it wraps the number in a
 * one-element list and submits a DeletePhonebookRequest for the controller's company and camp.
 * PhonebookDeleteCallback handles the result.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import app.contact.api.DeletePhonebookRequest;

import java.util.ArrayList;

public class PhonebookSubmitListener implements DialogInterface.OnClickListener {

    public final ContactDetailFragment controller;
    public final String number;

    public PhonebookSubmitListener(ContactDetailFragment controller, String number) {
        this.controller = controller;
        this.number     = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        ArrayList<String> contactIds = new ArrayList<>();
        contactIds.add(number);
        DeletePhonebookRequest request = new DeletePhonebookRequest(controller.activity,controller.companyId,controller.userCampId,contactIds, true);
        // The listener is attached before the request is submitted, so the result always has a
        // handler.
        request.listener = new PhonebookDeleteCallback(controller,number);
        request.submitDeletePhonebook();
    }
}

/*
 * Handles a tap on the call-forwarding row by showing a list dialog built from the activity's
 * forwardingChoices, under an inflated custom title. Choosing index 0 clears the forwarding target
 * in the activity's setupInfo and resets the shown text. Index 1 starts AddressBookSearchActivity
 * for a result so a target can be picked. The listener reads and writes the activity's public
 * fields directly, so setupInfo must already be set when the row is tapped.
 */
package app.addressbook.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syriza.cmp.addressbook.AddressBookEditPartnerSettingActivity;
import com.syriza.cmp.addressbook.AddressBookSearchActivity;
import com.syriza.cmp.freecall.R;

import app.model.CompanyGroupSetupInfo;

/**
 * OnClickListener for the call forwarding row in
 * AddressBookEditPartnerSettingActivity; shows a dialog that either clears the
 * forwarding target or opens the search to pick one.
 */
public class CallForwardingDialogClickListener implements View.OnClickListener {

    public final AddressBookEditPartnerSettingActivity activity;

    public CallForwardingDialogClickListener(AddressBookEditPartnerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customTitle = activity.getLayoutInflater().inflate(R.layout.dialog_edit_personalinfo_customtitle, null);
        TextView titleText = customTitle.findViewById(R.id.personalinfo_selection_title);
        // The title text is set only when the inflated layout contains that view; otherwise the
        // custom title is shown as inflated.
        if (titleText != null) {
            titleText.setText(R.string.addressbook_partner_setting_callForwarding);
        }
        builder.setCustomTitle(customTitle)
                .setItems(activity.forwardingChoices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item order in forwardingChoices decides the action: 0 clears, 1
                        // opens the search, and any other index only dismisses the dialog.
                        if (which != 0) {
                            if (which == 1) {
                                Bundle arguments = new Bundle();
                                // The company id is passed under the key "MyCompanyId", and
                                // request code 0 is the code the activity's onActivityResult
                                // receives when the search returns.
                                arguments.putString("MyCompanyId", activity.companyId);
                                Intent intent = new Intent(activity, AddressBookSearchActivity.class);
                                intent.putExtras(arguments);
                                activity.startActivityForResult(intent, 0);
                            }
                        } else {
                            CompanyGroupSetupInfo setupInfo = activity.setupInfo;
                            // Empty strings mean "no forwarding", which matches the empty
                            // forwardingName check when the screen is loaded.
                            setupInfo.forwardingId = "";
                            setupInfo.forwardingName = "";
                            activity.forwardingText.setText(R.string.addressbook_partner_setting_none);
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}

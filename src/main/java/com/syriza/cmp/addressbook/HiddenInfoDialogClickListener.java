/*
 * Opens a multi-choice dialog for a partner setting's hidden info options and writes the chosen
 * options back to the owning activity. optionChecked holds the committed choices. pendingSelection
 * is a copy that the dialog edits in place, so cancelling can discard it. OK joins the checked
 * option names with semicolons into selectedOptions, shows the result in optionsText, and commits
 * pendingSelection as the new optionChecked.
 */
package com.syriza.cmp.addressbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

public class HiddenInfoDialogClickListener implements View.OnClickListener {

    public final AddressBookEditPartnerSettingActivity activity;

    public HiddenInfoDialogClickListener(AddressBookEditPartnerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectedOptions = "";
        // A clone, because setMultiChoiceItems writes each check straight into the array it is
        // given; optionChecked stays untouched until OK.
        activity.pendingSelection = activity.optionChecked.clone();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogCustomView = activity.getLayoutInflater().inflate(R.layout.dialog_edit_personalinfo_customtitle, null);
        TextView tv = (TextView) dialogCustomView.findViewById(R.id.personalinfo_selection_title);

        if (tv != null) {
            tv.setText(R.string.addressbook_partner_setting_hiddenInfo);
        }

        DialogInterface.OnClickListener positiveClickCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: with names A, B and C and with B and C checked, the result is "B;C".
                // With nothing checked, the none string is shown instead.
                for (int i = 0; i < activity.pendingSelection.length; i++) {
                    if (activity.pendingSelection[i]) {
                        if (activity.selectedOptions.isEmpty()) {
                            activity.selectedOptions = activity.optionNames[i];
                        } else {
                            activity.selectedOptions = activity.selectedOptions + ";" + activity.optionNames[i];
                        }
                    }
                }

                if (activity.selectedOptions.isEmpty()) {
                    activity.selectedOptions = activity.getString(R.string.addressbook_partner_setting_none);
                }

                activity.optionsText.setText(activity.selectedOptions);
                activity.optionsText.requestLayout();
                // Cloned again so that the committed state and the array the next dialog edits
                // stay separate objects.
                activity.optionChecked = activity.pendingSelection.clone();
            }
        };

        DialogInterface.OnClickListener negativeClickCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel restores pendingSelection from the committed choices and rebuilds
                // selectedOptions from them, with no fallback to the none string, and it leaves
                // optionsText unchanged.
                activity.pendingSelection = activity.optionChecked.clone();
                activity.selectedOptions = "";

                for (int i = 0; i < activity.pendingSelection.length; i++) {
                    if (activity.pendingSelection[i]) {
                        if (activity.selectedOptions.isEmpty()) {
                            activity.selectedOptions = activity.optionNames[i];
                        } else {
                            activity.selectedOptions = activity.selectedOptions + ";" + activity.optionNames[i];
                        }
                    }
                }
            }
        };

        builder.setCustomTitle(dialogCustomView)
                .setMultiChoiceItems(activity.optionNames, activity.pendingSelection, new DialogInterface.OnMultiChoiceClickListener() {
                    // Left empty, because the checked state is already kept in pendingSelection by
                    // the dialog itself.
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                    }
                })
                .setPositiveButton(R.string.ok, positiveClickCallback)
                .setNegativeButton(R.string.cancel, negativeClickCallback)
                .show();
    }

}

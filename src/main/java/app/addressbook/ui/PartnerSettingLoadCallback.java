/*
 * Copies a loaded CompanyGroupSetupInfo into the edit-partner-setting screen. It stores the object
 * as the activity's setupInfo, which the forwarding dialog later edits, then fills the title, the
 * primary and secondary values, the option arrays and the forwarding text. The options become two
 * index-aligned arrays of names and checked flags, and the selected names are joined with ";" into
 * selectedOptions. A null result is still stored but leaves the views unchanged.
 */
package app.addressbook.ui;

import android.content.Context;
import android.view.View;

import com.syriza.cmp.addressbook.AddressBookEditPartnerSettingActivity;
import com.syriza.cmp.freecall.R;

import app.contact.api.GroupDetailRequest;
import app.model.CompanyGroupSetupInfo;

/**
 * Callback that fills the partner setting screen of
 * AddressBookEditPartnerSettingActivity from the loaded setup info, including
 * the option list and the ";"-joined summary of the selected options.
 */
public class PartnerSettingLoadCallback implements GroupDetailRequest.GroupDetailCallback {

    public final AddressBookEditPartnerSettingActivity activity;

    public PartnerSettingLoadCallback(AddressBookEditPartnerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDetailLoaded(Context context, CompanyGroupSetupInfo result) {
        activity.setupInfo = result;
        if (result != null) {
            activity.titleText.setText(result.partnerCompanyGroupName);
            // Values longer than two characters show as "N": "123" displays "N", while "12"
            // displays as it is.
            if (result.primaryValue.length() > 2) {
                activity.primaryText.setText("N");
            } else {
                activity.primaryText.setText(result.primaryValue);
            }
            // A "*" secondary value, in any case, hides the secondary text and label and shows the
            // wildcard view instead.
            if (result.secondaryValue.equalsIgnoreCase("*")) {
                activity.secondaryText.setVisibility(View.GONE);
                activity.secondaryLabel.setVisibility(View.GONE);
                activity.wildcardText.setVisibility(View.VISIBLE);
            } else {
                if (result.secondaryValue.length() > 2) {
                    activity.secondaryText.setText("N");
                } else {
                    activity.secondaryText.setText(result.secondaryValue);
                }
                activity.secondaryText.setVisibility(View.VISIBLE);
                activity.secondaryLabel.setVisibility(View.VISIBLE);
                activity.wildcardText.setVisibility(View.GONE);
            }
            // Both arrays have one slot per option, so optionChecked[i] always belongs to
            // optionNames[i].
            activity.optionNames = new String[result.options.size()];
            activity.optionChecked = new boolean[result.options.size()];
            for (int idx = 0; idx < result.options.size(); idx++) {
                activity.optionNames[idx] = result.options.get(idx).name;
                if (result.options.get(idx).selected.equalsIgnoreCase("Y")) {
                    activity.optionChecked[idx] = true;
                    // Joining starts from the current selectedOptions text; with options A (Y), B
                    // (N) and C (Y) and an empty start, the result is "A;C".
                    if (activity.selectedOptions.isEmpty()) {
                        activity.selectedOptions = activity.optionNames[idx];
                    } else {
                        activity.selectedOptions = activity.selectedOptions + ";" + activity.optionNames[idx];
                    }
                } else {
                    activity.optionChecked[idx] = false;
                }
            }
            // If no option is marked "Y", the none string is shown.
            if (activity.selectedOptions.isEmpty()) {
                activity.selectedOptions = activity.getString(R.string.addressbook_partner_setting_none);
            }
            activity.optionsText.setText(activity.selectedOptions);
            if (result.forwardingName.isEmpty()) {
                activity.forwardingText.setText(R.string.addressbook_partner_setting_none);
            } else {
                activity.forwardingText.setText(result.forwardingName);
            }
        }
    }
}

/*
 * Reports the partner setting update result with a short toast; the screen stays open in both
 * cases, unlike EditGroupSaveCallback, which finishes on success.
 */
package app.addressbook.ui;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookEditPartnerSettingActivity;
import com.syriza.cmp.freecall.R;

import app.contact.api.UpdateCompanyGroupSetupRequest;

/**
 * Callback for a partner setting update; shows a success or failure toast.
 */
public class PartnerSettingUpdateCallback implements UpdateCompanyGroupSetupRequest.CompanyGroupSetupCallback {

    public final AddressBookEditPartnerSettingActivity activity;

    public PartnerSettingUpdateCallback(AddressBookEditPartnerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupUpdated(Context context, boolean success) {
        // The success flag picks the message, and the toast uses the activity itself as its
        // context rather than the passed context.
        if (success) {
            Toast.makeText(activity, R.string.update_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.update_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

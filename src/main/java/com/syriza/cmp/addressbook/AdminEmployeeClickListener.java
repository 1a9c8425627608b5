/*
 * On click, opens the partner employee screen in admin mode, passing the partner company id and
 * company group id read from the owning settings activity at the moment of the click; no condition
 * is checked before the screen starts.
 */
package com.syriza.cmp.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AdminEmployeeClickListener implements View.OnClickListener {

    public final AddressBookEditPartnerSettingActivity activity;

    public AdminEmployeeClickListener(AddressBookEditPartnerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putSerializable("PartnerMemberType",
                AddressBookPartnerEmployeeActivity.PartnerMemberType.PartnerAdmin);
        args.putString("CompanyId", activity.partnerCompanyId);
        args.putString("CompanyGroupId", activity.companyGroupId);

        Intent intent = new Intent(activity, AddressBookPartnerEmployeeActivity.class);
        intent.putExtras(args);

        activity.startActivity(intent);
    }

}

package com.syriza.cmp.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Opens the partner employee screen in member mode.
 */
public class MemberEmployeeClickListener implements View.OnClickListener {

    public final AddressBookEditPartnerSettingActivity activity;

    public MemberEmployeeClickListener(AddressBookEditPartnerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Requires that the setup has loaded, the member scope (secondaryValue) is not "*" and
        // editFlag is "Y", ignoring case. A null secondaryValue or editFlag would throw here.
        if (activity.setupInfo != null && !activity.setupInfo.secondaryValue.equalsIgnoreCase("*")
                && activity.editFlag.equalsIgnoreCase("Y")) {
            Bundle args = new Bundle();
            args.putSerializable("PartnerMemberType",
                    AddressBookPartnerEmployeeActivity.PartnerMemberType.PartnerMember);
            args.putString("CompanyId", activity.partnerCompanyId);
            args.putString("CompanyGroupId", activity.companyGroupId);

            Intent intent = new Intent(activity, AddressBookPartnerEmployeeActivity.class);
            intent.putExtras(args);

            activity.startActivity(intent);
        }
    }

}

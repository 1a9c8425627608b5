/*
 * Hosts PartnerSearchFragment in the shared detail layout, with an up button that finishes the
 * screen.
 */
package com.syriza.cmp.addressbook;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import app.addressbook.ui.PartnerSearchFragment;

import com.syriza.cmp.freecall.R;

/**
 * The partner settings opened from the partner directory's menu: the partner company groups the
 * user belongs to (PartnerSearchFragment); a row opens that group's settings.
 */
public class AddressBookPartnerSettingTabHostActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.action_partner_setting);
        // Added only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_detail_container, new PartnerSearchFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

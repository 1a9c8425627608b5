package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import adapters.LayoutItemAdapter;
import app.model.NameValuePair2;
import app.model.UserProfile2;

import java.util.ArrayList;

public class AddressBookEditContactInfoActivity extends Activity
{
    /**
     * Passed through unchanged into the result so the caller can tell which attribute was edited.
     */
    public String attCode;
    public TextView nameLabel;
    public EditText nameEdit;
    public EditText contentEdit;
    /**
     * Either the value passed in or, once the switch is toggled, "Y" or "". It is returned as is
     * on save.
     */
    public String imHere;
    public Switch imHereSwitch;
    /**
     * Site code passed in; returned unchanged when the spinner has no adapter.
     */
    public String site;
    public Spinner siteSpinner;
    /**
     * Chooses the layout in onCreate and, on save, whether a non-blank title is required and
     * returned.
     */
    public boolean titleCanChange;

    /**
     * Calls the base back handling directly so confirming the dialog does not open the dialog
     * again.
     */
    public void exitWithoutSaving()
    {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The dialog appears on every back press; no check is made for whether anything changed.
        new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.addressbook_personal_alert1)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        exitWithoutSaving();
                    }

                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // "ContactTitle" must be present, since isEmpty is called on it directly.
        attCode = getIntent().getStringExtra("AttCode");
        String contactTitle = getIntent().getStringExtra("ContactTitle");
        titleCanChange = getIntent().getBooleanExtra("ContactTitleCanChange", false);
        String contactValue = getIntent().getStringExtra("ContactValue");
        // The value field's input type falls back to plain text when the caller gives none.
        int contactValueInputType = getIntent().getIntExtra("ContactValueInputType", InputType.TYPE_CLASS_TEXT);
        imHere = getIntent().getStringExtra("ContactImHere");
        boolean contactImHereCanChange = getIntent().getBooleanExtra("ContactImHereCanChange", false);
        site = getIntent().getStringExtra("ContactSite");
        boolean contactSiteCanChange = getIntent().getBooleanExtra("ContactSiteCanChange", false);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (!contactTitle.isEmpty()) getActionBar().setTitle(contactTitle);
        
        // The editable-title layout sets nameEdit and siteSpinner; the other layout leaves both
        // null and uses the fixed nameLabel.
        if (titleCanChange)
        {
            setContentView(R.layout.activity_addressbook_editcontactinfo2);
            nameEdit = findViewById(R.id.addressbook_contact2_name_value);
            contentEdit = findViewById(R.id.addressbook_contact2_content_value);
            siteSpinner = findViewById(R.id.addressbook_contact2_site_value);
            imHereSwitch = findViewById(R.id.addressbook_contact2_imhere_value);
            if (!contactTitle.isEmpty()) nameEdit.setText(contactTitle);
        }
        else
        {
            setContentView(R.layout.activity_addressbook_editcontactinfo1);
            nameLabel = findViewById(R.id.addressbook_contact1_name);
            contentEdit = findViewById(R.id.addressbook_contact1_content);
            imHereSwitch = findViewById(R.id.addressbook_contact1_imhere_value);
            if (!contactTitle.isEmpty()) nameLabel.setText(contactTitle);
        }

        contentEdit.setText(contactValue);
        contentEdit.setInputType(contactValueInputType);

        // When the flag can change, the switch starts checked only for "Y", compared without case.
        // Otherwise the switch row and a divider are hidden in whichever layout is active. In that
        // case imHere keeps its passed value.
        if (contactImHereCanChange)
        {
            if (imHere.equalsIgnoreCase("Y"))
                imHereSwitch.setChecked(true);
        }
        else if (titleCanChange)
        {
            findViewById(R.id.addressbook_contact2_imhere).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.addressbook_contact1_imhere).setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
        }

        // The site row appears only in the editable-title layout, and "ContactSite" must then be
        // present.
        if (contactSiteCanChange && titleCanChange)
        {
            findViewById(R.id.addressbook_contact2_site).setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.VISIBLE);

            UserProfile2.SiteInfo[] siteInfos = UserProfile2.parseSiteInfos(getIntent().getStringExtra("SiteInfoList"));
            // The selection defaults to index 0, and the last code that matches wins. For example,
            // codes A and B with site "b" select index 1.
            int siteSpinnerItemCount = siteInfos.length, siteSpinnerSelectedItemIndex = 0;
            ArrayList<NameValuePair2> siteSpinnerItems = new ArrayList<>();

            for (int idx = 0; idx < siteSpinnerItemCount; ++idx)
            {
                siteSpinnerItems.add(new NameValuePair2(siteInfos[idx].code, siteInfos[idx].name));
                if (site.equalsIgnoreCase(siteInfos[idx].code))
                    siteSpinnerSelectedItemIndex = idx;
            }
            // The spinner gets an adapter only when there are at least two sites. With one or none
            // it stays without an adapter, and save returns the original site.
            if (siteSpinnerItems.size() > 1)
            {
                LayoutItemAdapter adapter = new LayoutItemAdapter(this, android.R.layout.simple_spinner_item, android.R.id.text1, siteSpinnerItems);
                adapter.dropDownResource = android.R.layout.simple_spinner_dropdown_item;
                siteSpinner.setAdapter(adapter);
                // preselect the site passed in by the previous screen
                siteSpinner.setSelection(siteSpinnerSelectedItemIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.addressbook_contact_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int res = item.getItemId();

        if (res == R.id.action_save_contact_ok)
        {
            Intent intent = new Intent();

            // A flagged contact must have a non-blank value. The toast keeps the screen open
            // without a result.
            if ("Y".equalsIgnoreCase(imHere) && contentEdit.getText().toString().trim().length() == 0)
            {
                Toast.makeText(AddressBookEditContactInfoActivity.this, getString(R.string.addressbook_imhere_alert), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (titleCanChange)
            {
                // With an editable title, a blank name blocks saving; otherwise the trimmed name
                // is returned as "ContactTitle".
                if (nameEdit.getText().toString().trim().length() == 0)
                {
                    Toast.makeText(AddressBookEditContactInfoActivity.this, getString(R.string.addressbook_phone_name_alert), Toast.LENGTH_SHORT).show();
                    return false;
                }
                intent.putExtra("ContactTitle", nameEdit.getText().toString().trim());
            }
            
            intent.putExtra("AttCode", attCode);
            intent.putExtra("ContactValue", contentEdit.getText().toString().trim());
            intent.putExtra("ContactImHere", imHere);
            // The site is read from the selected spinner entry when an adapter was set, and
            // otherwise falls back to the site passed in.
            if (siteSpinner != null && siteSpinner.getAdapter() != null)
                intent.putExtra("ContactSite", ((NameValuePair2)siteSpinner.getSelectedItem()).name);
            else
                intent.putExtra("ContactSite", site);

            // Result code 21 is not RESULT_OK, so the caller must check for this exact value.
            setResult(21, intent);
            finish();
            return true;
        }
        else if (res == R.id.action_save_contact_cancel)
        {
            onBackPressed();
            return true;
        }
        else if (res == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Attached here, after onCreate has set the initial checked state, so that setChecked call
        // does not rewrite imHere. Each start replaces the previous listener.
        imHereSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unchecking stores an empty string, which the "Y" checks on save treat as not
                // flagged.
                if (isChecked) imHere = "Y";
                else imHere = "";
            }
        });
    }
}

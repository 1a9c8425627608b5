/*
 * onCreate reads the group and user ids from the intent, wires four click listeners that share
 * this activity's public fields, and asks GroupDetailRequest for the group's setup.
 * PartnerSettingLoadCallback then fills setupInfo, the option arrays and the text views. The
 * option arrays stay aligned by index with setupInfo.options. The forwarding search returns
 * through onActivityResult into setupInfo. Saving works only once setupInfo has loaded: save
 * copies optionChecked into setupInfo.options and sends it, and PartnerSettingUpdateCallback
 * answers.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.addressbook.ui.CallForwardingDialogClickListener;
import app.addressbook.ui.PartnerSettingLoadCallback;
import app.addressbook.ui.PartnerSettingUpdateCallback;
import app.contact.api.GroupDetailRequest;
import app.contact.api.UpdateCompanyGroupSetupRequest;
import app.model.CompanyGroupSetupInfo;
import app.model.UserProfile2;
import app.ui.AppUtil;

import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One partner company group's settings: which of the user's fields the group may not see (the
 * options, edited by HiddenInfoDialogClickListener) and whom calls forward to (edited by
 * CallForwardingDialogClickListener). PartnerSettingLoadCallback fills the views; the save item
 * sends the setup back.
 */
public class AddressBookEditPartnerSettingActivity extends Activity {

    /**
     * Read from the MyCompanyId, MyEmployeeId and PartnerCompanyGroupId extras; each is null if
     * its extra is missing.
     */
    public String companyId;
    public String employeeId;
    public String companyGroupId;
    /** The company whose people in the group the admin and member lists show (the user's own). */
    public String partnerCompanyId;
    /** AllowViewMember of the group: "Y" lets the member list open. */
    public String editFlag;
    /**
     * Null until the detail reply arrives; the save item and onActivityResult both check it before
     * touching it.
     */
    public CompanyGroupSetupInfo setupInfo;

    /**
     * Found once in onCreate; the load callback fills them and the click listeners read them.
     */
    public TextView titleText;
    public TextView primaryText;
    public TextView secondaryLabel;
    public TextView secondaryText;
    public TextView wildcardText;
    public TextView optionsText;
    public TextView forwardingText;

    /** Option names and their hidden flags, in the order of setupInfo.options. */
    public String[] optionNames = new String[0];
    /**
     * Starts empty, so save's loop runs zero times until the load callback fills it.
     */
    public boolean[] optionChecked = new boolean[0];
    /** The flags being edited in the open options dialog. */
    public boolean[] pendingSelection;
    /** The checked option names joined with ";". */
    public String selectedOptions = "";
    /**
     * The two labels offered by the forwarding dialog: none first, then call forwarding.
     */
    public String[] forwardingChoices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook_editpartnersetting);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        companyGroupId = intent.getStringExtra("PartnerCompanyGroupId");
        editFlag = intent.getStringExtra("AllowViewMember");
        companyId = intent.getStringExtra("MyCompanyId");
        employeeId = intent.getStringExtra("MyEmployeeId");
        // The admin and member lists start from the user's own company, the same id as companyId.
        partnerCompanyId = companyId;
        getActionBar().setTitle(intent.getStringExtra("PartnerCompanyGroupName"));

        titleText = (TextView) findViewById(R.id.partner_setting_title);
        primaryText = (TextView) findViewById(R.id.partner_setting_primary);
        secondaryLabel = (TextView) findViewById(R.id.partner_setting_secondary_label);
        secondaryText = (TextView) findViewById(R.id.partner_setting_secondary);
        wildcardText = (TextView) findViewById(R.id.partner_setting_wildcard);
        optionsText = (TextView) findViewById(R.id.partner_setting_options);
        forwardingText = (TextView) findViewById(R.id.partner_setting_forwarding);
        forwardingChoices = new String[] {getString(R.string.addressbook_partner_setting_none),
                getString(R.string.addressbook_partner_setting_callForwarding)};
        // All four listeners receive this activity and work through its public fields.
        optionsText.setOnClickListener(new HiddenInfoDialogClickListener(this));
        forwardingText.setOnClickListener(new CallForwardingDialogClickListener(this));
        primaryText.setOnClickListener(new AdminEmployeeClickListener(this));
        secondaryText.setOnClickListener(new MemberEmployeeClickListener(this));

        // The same ids go both into the request object and into the JSON parameters; Language
        // carries AppUtil.getDefaultLocale().
        GroupDetailRequest request = new GroupDetailRequest(this, companyId, companyGroupId, null, employeeId, true);
        request.callback = new PartnerSettingLoadCallback(this);
        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("CompanyId", companyId));
        params.add(new Pair<String, Object>("CompanyGroupId", companyGroupId));
        params.add(new Pair<String, Object>("EmployeeId", employeeId));
        params.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));
        request.sendJsonRequest(params, getString(R.string.loading_data), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addressbook_contact_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save without a loaded setup does nothing but still consumes the item; cancel and the up
        // arrow both just finish without saving.
        if (id == R.id.action_save_contact_ok) {
            if (setupInfo != null) {
                save();
            }
            return true;
        } else if (id == R.id.action_save_contact_cancel || id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sends the hidden flags and the forwarding target of the loaded setup. */
    public void save() {
        JSONArray hidden = new JSONArray();
        // The loop stops at the shorter of the two, so options without a flag keep their value and
        // are left out of HideList; e.g. 5 options and 3 flags send 3 entries.
        for (int i = 0; i < setupInfo.options.size() && i < optionChecked.length; i++) {
            // The flag is also written back into setupInfo, which the update request receives as
            // well.
            setupInfo.options.get(i).selected = optionChecked[i] ? "Y" : "N";
            // If a put fails, that entry is left out of HideList, though its flag in setupInfo is
            // already set.
            try {
                hidden.put(new JSONObject().put("HideId", setupInfo.options.get(i).id)
                        .put("HideValue", setupInfo.options.get(i).selected));
            } catch (Exception e) {
            }
        }
        UpdateCompanyGroupSetupRequest request = new UpdateCompanyGroupSetupRequest(this, setupInfo, true);
        request.listener = new PartnerSettingUpdateCallback(this);
        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("CompanyId", companyId));
        // CompanyGroupId here comes from the loaded setup, not from the intent extra read in
        // onCreate.
        params.add(new Pair<String, Object>("CompanyGroupId", setupInfo.partnerCompanyGroupId));
        params.add(new Pair<String, Object>("EmployeeId", employeeId));
        // Whatever the forwarding dialog or the search last set, or the loaded value if neither
        // has changed it.
        params.add(new Pair<String, Object>("ForwardingId", setupInfo.forwardingId));
        params.add(new Pair<String, Object>("HideList", hidden));
        params.add(new Pair<String, Object>("Language", AppUtil.getDefaultLocale()));
        // The update text shows while the request runs; PartnerSettingUpdateCallback handles the
        // reply.
        request.sendJsonRequest(params, getString(R.string.process_message_update), null);
    }

    /** The forwarding search (request 0) returns the chosen employee with result code 1. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancel, or a result that arrives before the setup has loaded are
        // all ignored.
        if (requestCode == 0 && resultCode == 1 && data != null && setupInfo != null) {
            UserProfile2 employee = (UserProfile2) data.getSerializableExtra("selectedEmployee");
            if (employee != null) {
                // The employee's id and Chinese name update setupInfo so the next save sends them,
                // and the text view shows the name at once.
                setupInfo.forwardingId = employee.employeeId;
                setupInfo.forwardingName = employee.chineseName;
                forwardingText.setText(employee.chineseName);
            }
        }
    }
}

/*
 * Shows a picker list of phone rules and hands the chosen entry back to the caller as result
 * extras. onCreate reads the user, company and plant from the launching intent. It shows any
 * cached rule list at once, then asks the server for fresh rules through loadPhoneRules, with the
 * loading indicator only when nothing is cached. The adapter puts two fixed rows ahead of the
 * rules: a header, and a row that opens the system phone picker. A tapped rule, or a picked
 * contact coming back through onActivityResult, ends the screen with RESULT_OK and an intent
 * holding PrefixText, PrefixNumber and Text.
 */
package com.syriza.cmp.freecall;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import phonerule.PhoneRuleList;
import phonerule.PhoneRuleList.PhoneRule;

import freecall.api.PhoneRuleHelpRequest;

/**
 * 選取預設電話規則頁面
 */
public class FreeCallPhoneRuleActivity extends ListActivity {

    /**
     * Filled from the launching intent's extras in onCreate before loadPhoneRules first runs;
     * every rule request is built from these three values.
     */
    public String currentUser;
    public String companyId;
    public String plant;
    /**
     * Becomes true once onDestroy has run and is never set back to false.
     */
    public boolean destroyed;

    /**
     * Request code for the phone picker opened from the list's second row; onActivityResult
     * handles only this code itself.
     */
    private static final int REQ_CODE_PICK_CONTACT = 1;

    /**
     * Sends a PhoneRuleHelpRequest as JSON, with the current user passed as the org id. The reply
     * goes to a PhoneRuleHelpCallback, and showLoading doubles as that callback's replaceAdapter
     * flag, so the two always match.
     */
    public final void loadPhoneRules(boolean showLoading) {
        Context context = this;
        String orgId = currentUser;
        String companyId = this.companyId;
        String plant = this.plant;
        PhoneRuleHelpRequest req = new PhoneRuleHelpRequest(context, orgId, companyId, plant, showLoading);
        req.listener = new PhoneRuleHelpCallback(this, showLoading);
        ArrayList params = new ArrayList<>();
        // The three parameters are read back from the request object's companyId, helpCode and
        // helpType fields rather than from the local variables above.
        params.add(new Pair("AccountID", req.companyId));
        params.add(new Pair("QueryerCompanyID", req.helpCode));
        params.add(new Pair("QueryerPlant", req.helpType));
        // The loading text comes from string resources; the last argument is null here, while the
        // settings screen's DND request passes a roles list in that place.
        req.sendJsonRequest(params, req.context.getResources().getString(R.string.loading_data), null);
    }

    /*
     * 選取聯絡人
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the phone-picker code is handled here; any other request code goes to the
        // superclass.
        switch (requestCode) {
            case REQ_CODE_PICK_CONTACT:
                // A cancelled pick, meaning any result other than RESULT_OK, does nothing and
                // shows no toast.
                if (resultCode == RESULT_OK) {

                    String name = null;
                    String number = null;

                    // Get the URI and query the content provider for the phone number
                    Uri contactUri = null;
                    // The returned intent or its URI may be null; number then stays null and the
                    // failure toast below is shown.
                    if (data != null) {
                        contactUri = data.getData();
                    }
                    if (contactUri != null) {
                        ContentResolver cr = getContentResolver();
                        Cursor c = cr.query(contactUri, null, null, null, null);
                        if (c != null) {
                            // Only the first cursor row is read; an empty cursor leaves name and
                            // number null. The cursor is closed in both cases.
                            if (c.moveToFirst()) {
                                int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                int numberColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                name = c.getString(nameColumn);
                                number = c.getString(numberColumn);
                            }
                            c.close();
                        }
                    }

                    // A pick is accepted only with a non-empty number, and an empty name falls
                    // back to the number. For example, a contact with no name and number 555
                    // returns PrefixText 555 and Text 555.
                    if (number != null && number.length() > 0) {
                        String text = name;
                        if (text == null || text.length() == 0) {
                            text = number;
                        }

                        Intent result = new Intent();
                        // FromContacts marks the result as a contact pick; PrefixNumber is empty
                        // because a contact carries no rule prefix.
                        result.putExtra("FromContacts", true);
                        result.putExtra("PrefixText", text);
                        result.putExtra("PrefixNumber", "");
                        result.putExtra("Text", number);
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        Toast.makeText(FreeCallPhoneRuleActivity.this, R.string.title_addressbook_phone_pick_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.list_content);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, since getExtras() is used unchecked; a missing
        // key leaves the field null.
        currentUser = extras.getString("CurrentUser");
        companyId = extras.getString("CompanyId");
        plant = extras.getString("Plant");

        ListView listView = getListView();
        listView.setBackgroundColor(0xfff3f7fa);
        listView.setDivider(null);

        /*
         * 有本機快取則優先顯示本機快取內容
         */
        SharedPreferences preferences = getSharedPreferences("com.syriza.cmp.freecall.preference.phonerule", Context.MODE_PRIVATE);
        // The cache is null when nothing was stored; only a non-null list from PhoneRuleList.parse
        // counts as a usable cache.
        String cache = preferences.getString("phonerule", null);
        PhoneRuleList data = PhoneRuleList.parse(FreeCallPhoneRuleActivity.this, cache);
        if (data != null) {
            //本機快取存在, 不顯示Loading
            setListAdapter(new PhoneRuleAdapter(FreeCallPhoneRuleActivity.this, data));
            loadPhoneRules(false);
        } else {
            //本機快取不存在
            loadPhoneRules(true);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        //選取聯絡人
        if (position < 2) {
            if (position > 0) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQ_CODE_PICK_CONTACT);
            }
            return;
        }

        PhoneRule rule = (PhoneRule) l.getItemAtPosition(position);
        // Section headers inside the rule list cannot be selected.
        if (rule.isHeader) {
            return;
        }

        // 選取完成:Result 傳回規則+細項

        String type = null;
        String text = rule.title;
        String prefixText = "";
        String value = rule.value;

        // Types 1, 2 and 3 turn the rule into a prefix. A type 2 rule titled T with value V
        // returns Type 2, PrefixText buildPrefix(this) + "-T", PrefixNumber V and an empty Text.
        // The other named type keeps the title and moves the value to PrefixNumber, with a null
        // Type. Any other type returns the title, an empty PrefixNumber and the value as Text.
        if ("1".equals(rule.type) || "2".equals(rule.type) || "3".equals(rule.type)) {
            type = rule.type;
            prefixText = rule.value;
            value = "";
            text = rule.buildPrefix(this)  + "-" + text;
        } else if ("選擇撥號方式".equals(rule.type)) {
            prefixText = rule.value;
            value = "";
        }

        Intent result = new Intent();
        result.putExtra("Type", type);
        result.putExtra("PrefixText", text);
        result.putExtra("PrefixNumber", prefixText);
        result.putExtra("Text", value);
        setResult(RESULT_OK, result);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            /*
             * Called when the user taps the Home button
             */
                onBackPressed();
                return true;
            default:
                // Other menu items return false without reaching the superclass.
                return false;
        }
    }

    /**
     * Puts two fixed rows above the rules, so list position p maps to rule p - 2. With 3 rules,
     * getCount is 5 and position 4 is rule index 2.
     */
    public class PhoneRuleAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<PhoneRule> items;
        public PhoneRuleAdapter(Context context, PhoneRuleList data) {
            this.context = context;
            // Keeps a reference to the PhoneRuleList's own rules list rather than a copy.
            this.items = data.rules;
        }
        @Override
        public int getCount() {
            return 2+items.size();
        }
        @Override
        public Object getItem(int position) {
            if (position < 2) {
                // The fixed rows return an empty string, which is why onListItemClick checks the
                // position before casting to PhoneRule.
                return "";
            }
            return items.get(position - 2);
        }
        @Override
        public long getItemId(int position) {
            // Ids are simply positions.
            return position;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fixed rows and rule headers are always inflated fresh. Only plain rule rows reuse
            // convertView, and only when its root id is R.id.content, so a recycled header view is
            // never filled as a rule row.
            if (position < 2) {
                if (position == 0) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_phonerule_header, parent, false);
                    TextView title = (TextView) convertView.findViewById(R.id.text);
                    title.setText(R.string.title_addressbook_phone);
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_phonerule_pick, parent, false);
                    TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                    title.setText(R.string.title_addressbook_phone_pick);
                }
            } else {

                PhoneRule rule = (PhoneRule) getItem(position);
                if (rule.isHeader) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_phonerule_header, parent, false);
                    TextView title = (TextView) convertView.findViewById(R.id.text);
                    title.setText(rule.title);
                } else {

                    if (convertView == null || R.id.content != convertView.getId()) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_phonerule, parent, false);
                    }

                    TextView type = (TextView) convertView.findViewById(android.R.id.text1);
                    TextView value = (TextView) convertView.findViewById(android.R.id.text2);
                    type.setText(rule.title);
                    value.setText(rule.value);

                }
            }
            return convertView;
        }
    }

    /**
     * PhoneRuleHelpRequest's listener: the screen the fetched rules go to, as a new list adapter
     * (nothing was shown yet) or as new items for the one shown.
     */
    public static class PhoneRuleHelpCallback implements PhoneRuleHelpRequest.PhoneRuleHelpListener {
        public final FreeCallPhoneRuleActivity activity;
        /**
         * True exactly when loadPhoneRules was called with showLoading true, that is, when no
         * cached list was shown.
         */
        public final boolean replaceAdapter;

        public PhoneRuleHelpCallback(FreeCallPhoneRuleActivity activity, boolean replaceAdapter) {
            this.activity = activity;
            this.replaceAdapter = replaceAdapter;
        }
    }

}

/*
 * Lets the user search the employees of one company by keyword and hands the picked employee back
 * to the caller. The company id comes from the launching intent. A search starts from the
 * keyboard's search action or the search button; each one clears the list, shows a loading message
 * and sends one employee-list request whose callback fills the adapter. currentRequest and
 * resultsLoaded are shared between those triggers and the callback, so a request still waiting for
 * its answer is cancelled before a new one starts. Tapping a result returns it as the extra
 * "selectedEmployee" with result code 1 and closes the activity.
 */
package com.syriza.cmp.addressbook;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.contact.api.CompanyEmployeeListRequest;
import app.model.UserProfile2;
import app.ui.SessionStore;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class AddressBookSearchActivity extends ListActivity {

    /**
     * Read once from the "MyCompanyId" intent extra and used as both company arguments of every
     * search request.
     */
    public String companyId;

    public ContactAdapter resultAdapter;
    public TextView emptyView;

    public EditText searchEdit;
    public View deleteButton;
    /**
     * The last request sent, kept after it completes; resultsLoaded tells whether it is still
     * pending.
     */
    public CompanyEmployeeListRequest currentRequest = null;
    /**
     * Set false when a search starts and true when its callback runs.
     */
    public boolean resultsLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.addressbook_partner_setting_callForwarding);

        setContentView(R.layout.fragment_addressbook_search);
        companyId = getIntent().getStringExtra("MyCompanyId");

        resultAdapter = new ContactAdapter(this);
        setListAdapter(resultAdapter);

        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.title_emptydata);

        searchEdit = (EditText) findViewById(R.id.search_edit_text);
        searchEdit.setHint(R.string.addressbook_personal_search_hint0);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = ((EditText) v).getText().toString();

                    // A keyword made only of spaces is refused with a toast; otherwise the
                    // untrimmed text is what gets searched.
                    if (keyword.trim().length() != 0) {
                        // Only a request still waiting for its answer is cancelled; a finished one
                        // is left alone.
                        if (currentRequest != null && !resultsLoaded) {
                            currentRequest.cancelRequest();
                        }
                        search(keyword);
                    }
                    else {
                        Toast.makeText(AddressBookSearchActivity.this, R.string.search_error, Toast.LENGTH_SHORT).show();
                    }

                    handled = true;
                }

                // The keyboard is hidden for any editor action, but only the search action reports
                // the event as handled.
                hideKeyboard();
                return handled;
            }

        });

        Button searchButton = (Button) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String keyword = searchEdit.getText().toString();

                if (keyword.trim().length() != 0) {
                    if (currentRequest != null && !resultsLoaded) {
                        currentRequest.cancelRequest();
                    }
                    search(keyword);
                }
                else {
                    Toast.makeText(AddressBookSearchActivity.this, R.string.search_error, Toast.LENGTH_SHORT).show();
                }

                hideKeyboard();
            }

        });

        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Clearing the text fires the text watcher below, which hides this button again.
                searchEdit.setText("");
            }

        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text to clear.
                if (s.length() == 0) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter's getItem returns the UserProfile2 at this position. Because it is put into
        // the intent as an extra, UserProfile2 must be Parcelable or Serializable.
        UserProfile2 contact = (UserProfile2) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("selectedEmployee", contact);
        setResult(1, intent);
        finish();
    }

    public void search(String name) {
        if (emptyView == null) {
            emptyView = (TextView) findViewById(android.R.id.empty);
        }
        // While the list is empty and waiting for results, the empty view shows the loading text.
        emptyView.setText(R.string.loading_data);

        //Clear All Result And update
        resultAdapter.contacts.clear();
        // Old results are dropped before the new request goes out, so the list stays empty rather
        // than stale until the callback runs.
        resultAdapter.notifyDataSetChanged();
        resultsLoaded = false;

        // The freecall package reads the base package's preferences: "com.syriza.cmp.freecall" maps
        // to "com.syriza.cmp", giving the file "com.syriza.cmp.preference.system".
        String packageName = getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences sharePreferences = getSharedPreferences(packageName + ".preference.system",
                Context.MODE_PRIVATE);
        String myCompanyId = this.companyId;
        // The current user id is read from preferences only when SessionStore has none yet, and is
        // then cached there for later calls. A missing entry yields an empty string.
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = sharePreferences.getString("current_user", "");
        }
        String userId = SessionStore.currentUser;
        String i_companyId = this.companyId;

        currentRequest = new CompanyEmployeeListRequest(this, myCompanyId,
                userId,
                name,
                null,
                null,
                null,
                i_companyId,
                0,
                0,
                null,
                false
        );
        // Asks the request's task to show its progress indicator while the search runs.
        currentRequest.task.showProgress = true;
        currentRequest.listener = new CompanyEmployeeListRequest.CompanyEmployeeListCallback() {

            public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> users, String error) {
                // Marks the request as answered, so the next search does not cancel it.
                resultsLoaded = true;
                if (emptyView == null) {
                    emptyView = (TextView) findViewById(android.R.id.empty);
                }
                emptyView.setText(R.string.title_emptydata);

                if (resultAdapter != null) {
                    if (users == null) {
                        resultAdapter.contacts.clear();
                    }
                    else {
                        // The adapter takes the callback's list itself, so the next search's
                        // clear() empties that same list.
                        resultAdapter.contacts = users;
                    }
                    resultAdapter.notifyDataSetChanged();
                }

                // Results and an error message can arrive together; the list is updated first and
                // the error is then shown as a long toast.
                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
            }

        };

        currentRequest.dataTypeFilter = 1;
        currentRequest.sendRequest();
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (v != null) {
            // HIDE KEYBOARD
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow behaves like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Backs the result list; contacts starts empty and is either cleared or replaced by each
     * search.
     */
    public class ContactAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<UserProfile2> contacts = new ArrayList<UserProfile2>();

        public ContactAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return contacts.size();
        }

        public Object getItem(int i) {
            return contacts.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; a recycled row gets all
            // three fields set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_addressbook_list, parent, false);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.txtNameCht);
            TextView departmentTextView = (TextView) convertView.findViewById(R.id.txtDepartment);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageContact);

            UserProfile2 contact = contacts.get(position);

            // The name line joins chineseName and englishName with two spaces, and every row gets
            // the same default picture.
            nameTextView.setText(contact.chineseName + "  " + contact.englishName);
            departmentTextView.setText(contact.groupName);

            imageView.setImageResource(R.drawable.img_userdefaultimage_list);

            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

    }

}

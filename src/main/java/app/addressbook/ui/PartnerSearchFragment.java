/*
 * Lists partner company groups page by page, filtered by an optional keyword, and opens a group's
 * settings when it is tapped. onCreate reads the user and company ids, onCreateView wires the
 * search box and buttons, and onActivityCreated creates the adapter, list footer and scroll
 * listener before loading the first unfiltered page. Every load goes through search(), whose
 * callback replaces or appends the adapter's items. loadFinished, reachedEnd and searchTask are
 * shared with SearchTextWatcher and SearchScrollListener, and those fields decide when a request
 * is cancelled or another page is fetched.
 */
package app.addressbook.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syriza.cmp.addressbook.AddressBookEditPartnerSettingActivity;
import com.syriza.cmp.freecall.R;

import app.contact.api.EnjoinGroupListRequest;
import app.model.CompanyGroupSetupInfo;
import app.ui.AppUtil;
import app.ui.SessionStore;

import java.util.ArrayList;

public class PartnerSearchFragment extends ListFragment {

    public EditText searchEdit;
    public View clearButton;
    public TextView emptyView;

    public String companyId;
    public String currentUser;

    /**
     * The most recently sent request; it is cancelled when a new keyword search starts before it
     * has finished.
     */
    public EnjoinGroupListRequest searchTask = null;
    /**
     * False from the moment search() sends a request until its callback runs or onPause cancels
     * it.
     */
    public boolean loadFinished;

    public ListView listView;
    public ProgressBar progressBar;
    public View searchContainer;

    /**
     * Created in onActivityCreated; showLoading and the text watcher use it, so neither may run
     * before then.
     */
    public SearchResultAdapter adapter;

    /**
     * Set when a page comes back with fewer than 10 items, which stops SearchScrollListener from
     * asking for more; a search from position 1 resets it.
     */
    public boolean reachedEnd = false;
    /**
     * A loading row shown under the list while more pages may follow; it is added without being
     * selectable.
     */
    public View loadMoreFooter;

    public class SearchTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Edits behave differently depending on whether a load is in flight.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (PartnerSearchFragment.this.loadFinished == true) {
                // the box was emptied
                if (s.length() == 0 && before > 0) {
                    adapter.clearItems(null);
                    search(1, 10, null);
                }
            } else {
                // Any edit made while a request is still outstanding cancels that request.
                if (searchTask != null) {
                    searchTask.cancelRequest();
                }
            }
            // The clear button hides when the box is empty and shows for any text.
            if (s.length() == 0) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_addressbook_search, container, false);

        emptyView = (TextView) root.findViewById(android.R.id.empty);
        emptyView.setText(R.string.addressbook_partner_search_title3);
        emptyView.setTextColor(Color.BLACK);
        ListView listview = (ListView) root.findViewById(android.R.id.list);
        listview.setEmptyView(emptyView);

        searchEdit = (EditText) root.findViewById(R.id.search_edit_text);
        searchEdit.setHint(R.string.addressbook_personal_search_hint5);

        // While the box has focus the empty view shows a red prompt; once focus leaves, the text
        // and its colour depend on whether a keyword was typed.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emptyView.setText(R.string.addressbook_partner_search_title2);
                    emptyView.setTextColor(Color.RED);

                } else {
                    EditText edit = (EditText) v;
                    if (edit.getText().length() > 0) {
                        emptyView.setText(R.string.addressbook_partner_search_title3);
                    } else {
                        emptyView.setText(R.string.addressbook_partner_search_title1);
                    }
                    emptyView.setTextColor(Color.BLACK);
                }
            }
        });

        // Starts with no focus so the initial empty text from above is the one shown.
        searchEdit.clearFocus();
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                boolean handled = false;

                // Only the IME search action triggers a search; a blank or whitespace-only keyword
                // shows an error toast instead.
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = ((EditText)v).getText().toString();
                    if (keyword.trim().length() == 0) {
                        Toast.makeText(getActivity(), R.string.search_error, Toast.LENGTH_SHORT).show();
                    } else {
                        if (searchTask != null && loadFinished == false) {
                            searchTask.cancelRequest();
                        }
                        showLoading(PartnerSearchFragment.this);
                        // Each new keyword starts again from position 1, asking for 10 items.
                        search(1, 10, keyword);
                    }
                    handled = true;
                }
                // The keyboard is hidden for any editor action, not only search.
                hideKeyboard();
                return handled;
            }

        });

        clearButton = root.findViewById(R.id.delete_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the box fires SearchTextWatcher, which reloads the unfiltered list if
                // no load is in flight.
                searchEdit.setText("");
            }
        });

        SearchTextWatcher textWatcher = new SearchTextWatcher();
        searchEdit.addTextChangedListener(textWatcher);

        Button searchButton = (Button) root.findViewById(R.id.search_btn);
        // Does the same work as the IME search action, so both paths reject blank keywords and
        // cancel any unfinished request.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = searchEdit.getText().toString();
                if(keyword.trim().length() == 0){
                    Toast.makeText(getActivity(), R.string.search_error, Toast.LENGTH_SHORT).show();
                }else{
                    if(searchTask != null && loadFinished == false){
                        searchTask.cancelRequest();
                    }
                    showLoading(PartnerSearchFragment.this);
                    search(1, 10, keyword);
                }
                hideKeyboard();
            }
        });

        return root;
    }

    /**
     * Static but works on the given fragment. It switches the empty view to the loading text and
     * clears the adapter, so that text is what shows until results arrive.
     */
    public static void showLoading(PartnerSearchFragment partner) {
        // If the view field was never set, it is looked up from the fragment's current view.
        if (partner.emptyView == null)
            partner.emptyView = (TextView) partner.getView().findViewById(android.R.id.empty);

        partner.emptyView.setText(R.string.loading_data);
        partner.emptyView.setTextColor(Color.BLACK);
        partner.adapter.clearItems(null);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The footer is added as non-selectable, so positions that reach this handler belong to
        // group rows.
        CompanyGroupSetupInfo item = (CompanyGroupSetupInfo) l.getItemAtPosition(position);

        // The extra keys are the contract with AddressBookEditPartnerSettingActivity, which reads
        // the group and caller ids from them.
        Bundle extra = new Bundle();
        extra.putString("PartnerCompanyGroupId", item.partnerCompanyGroupId);
        extra.putString("PartnerCompanyGroupName", item.partnerCompanyGroupName);
        extra.putString("MyCompanyId", item.myCompanyId);
        extra.putString("MyEmployeeId", item.myEmployeeId);
        extra.putString("AllowViewMember", item.allowViewMember);

        Intent intent = new Intent(getActivity(), AddressBookEditPartnerSettingActivity.class);
        intent.putExtras(extra);
        startActivity(intent);
    }

    /**
     * position is the 1-based index of the first wanted item and n is sent as the second number; a
     * null searchName asks for the unfiltered list. For example, the first page is search(1, 10,
     * keyword).
     */
    public void search(int position, int n, String searchName) {
        loadFinished = false;

        // A short page may have removed the footer, so a fresh search from position 1 adds it back
        // before loading.
        if (position == 1 && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadMoreFooter, null, false);
            AppUtil.resetListAdapter(listView);
        }

        if (position == 1) {
            reachedEnd = false;
        }

        searchTask = new EnjoinGroupListRequest(getActivity(), companyId, currentUser, null, searchName, String.valueOf(position), String.valueOf(n), AppUtil.getDefaultLocale(), false);
        searchTask.callback = new EnjoinGroupListRequest.EnjoinGroupCallback() {
            @Override
            public void onGroupListLoaded(Context context, ArrayList<CompanyGroupSetupInfo> items) {
                // The load is marked finished and the progress bar hidden before anything else, so
                // both happen even if the view is gone.
                loadFinished = true;
                progressBar.setVisibility(View.GONE);
                if (emptyView == null) {
                    emptyView = (TextView) getView().findViewById(android.R.id.empty);
                }

                // a short page means there is nothing more to load
                if (items != null && items.size() < 10) {
                    // For example, a page of 7 marks the end and drops the footer, while a page of
                    // exactly 10 keeps both. A null page changes neither.
                    reachedEnd = true;
                    if (listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(loadMoreFooter);
                    }
                }

                // A null view means the fragment's layout has been torn down, so the results are
                // dropped.
                if (getView() != null) {
                    SearchResultAdapter resultAdapter = PartnerSearchFragment.this.adapter;
                    if (resultAdapter != null) {
                        if (position == 1) {
                            if (items != null && items.size() > 0) {
                                // The first page replaces the adapter's list with the returned
                                // list itself, so later pages append to that same list object.
                                resultAdapter.items = items;
                                resultAdapter.notifyDataSetChanged();
                            } else {
                                // An empty or null first page shows the no-results text and leaves
                                // the list empty.
                                emptyView.setText(R.string.addressbook_partner_search_title3);
                                PartnerSearchFragment.this.adapter.clearItems(null);
                            }
                        } else {
                            // A null later page adds nothing, but the list is still notified.
                            if (items != null) {
                                resultAdapter.items.addAll(items);
                            }
                            resultAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        // Each server key is paired with a field of searchTask in a fixed order, and the list is
        // passed to sendJsonRequest along with the loading text.
        ArrayList params = new ArrayList<>();
        params.add(new Pair("CompanyId", searchTask.companyId));
        params.add(new Pair("UserCampId", searchTask.employeeId));
        params.add(new Pair("CompanyGroupId", searchTask.partnerCompanyId));
        params.add(new Pair("SearchName", searchTask.companyGroupName));
        params.add(new Pair("OrderNumberStart", searchTask.companyName));
        params.add(new Pair("OrderNumberEnd", searchTask.searchName));
        params.add(new Pair("Language", searchTask.searchCompanyId));
        searchTask.sendJsonRequest(params, searchTask.context.getResources().getString(R.string.loading_data), null);
    }

    /**
     * Hide soft keyboard
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // Nothing is hidden when no view in the activity has focus.
        if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public class SearchResultAdapter extends BaseAdapter {

        /**
         * Holds the rows being displayed; search() replaces or appends to it, and clearItems
         * empties it.
         */
        public ArrayList<CompanyGroupSetupInfo> items;
        public Context context;

        public SearchResultAdapter(Context context) {
            this.items = new ArrayList<CompanyGroupSetupInfo>();
            this.context = context;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Each row's id is its position in the list.
         */
        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // create a new view if old view is not supplied
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                convertView = (View) inflater.inflate(R.layout.fragment_addressbook_list2, parent, false);
            }

            // bind data of the given model to the view
            CompanyGroupSetupInfo item = items.get(position);

            // bind UI elements.
            TextView nameView = (TextView) convertView.findViewById(R.id.txtNameCht2);
            TextView cmpView = (TextView) convertView.findViewById(R.id.txtDepartment2);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageContact2);
            imageView.setImageResource(R.drawable.img_group_new);

            // If the group name is null or empty, the group id is shown in its place.
            if (item.partnerCompanyGroupName != null && !item.partnerCompanyGroupName.isEmpty()) {
                nameView.setText(item.partnerCompanyGroupName);
            } else {
                nameView.setText(item.partnerCompanyGroupId);
            }
            cmpView.setText(item.department);

            return convertView;
        }

        /**
         * Ignores its argument, always empties the current list and refreshes the view.
         */
        public void clearItems(ArrayList<CompanyGroupSetupInfo> items) {
            this.items.clear();
            notifyDataSetChanged();
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before search() runs below, because the callback and showLoading
        // both use it.
        adapter = new SearchResultAdapter(getActivity());
        getActivity().getWindow().setSoftInputMode(3);
        // Each lookup runs only when the field is still null, so any value that is already set is
        // kept.
        if (searchContainer == null)
            searchContainer = (View)getView().findViewById(R.id.container_search);

        if (listView == null)
            listView = (ListView)getView().findViewById(android.R.id.list);

        if (progressBar == null)
            progressBar = (ProgressBar)getView().findViewById(R.id.addressbook_reload_search);

        if (loadMoreFooter == null)
            loadMoreFooter = (View)View.inflate(getActivity(), R.layout.listview_loadingmore_footer, null);

        // Adds the footer only once, even if this method runs again on the same list.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadMoreFooter, null, false);
            AppUtil.resetListAdapter(listView);
        }
        listView.setOnScrollListener(new SearchScrollListener(this));
        // Loads the first page of 10 with no keyword; the adapter is attached to the list after
        // the request is sent.
        search(1, 10, null);
        setListAdapter(adapter);
    }

    /**
     * Reads the current user and company id from the system preferences. Package
     * com.syriza.cmp.freecall maps to file com.syriza.cmp.preference.system; other packages use
     * their own name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getActivity();

        String preference_path = context.getPackageName();

        if ("com.syriza.cmp.freecall".equals(preference_path)) {
            preference_path = "com.syriza.cmp";
        }

        SharedPreferences prefs = context.getSharedPreferences(preference_path + ".preference.system", Context.MODE_PRIVATE);

        // retrieve the current user and company id
        if (SessionStore.currentUser == null) {
            // The user id is cached in the static SessionStore and read from preferences only
            // while that cache is null; if the key is missing it defaults to an empty string.
            SessionStore.currentUser = prefs.getString("current_user", "");
        }

        this.currentUser = SessionStore.currentUser;

        String packageId = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageId)) {
            packageId = "com.syriza.cmp";
        }

        SharedPreferences prefs2 = context.getSharedPreferences(packageId + ".preference.system", Context.MODE_PRIVATE);
        // The company id is read fresh from preferences on every create and defaults to an empty
        // string.
        this.companyId = prefs2.getString("companyid", "");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a request that is still in flight and marks it finished, so later scrolls and
        // text edits treat the fragment as idle.
        if (searchTask != null && loadFinished == false) {
            searchTask.cancelRequest();
            loadFinished = true;
        }
    }

}

/*
 * Shows a paged list of a partner company group's admins or members, chosen by the
 * PartnerMemberType, CompanyId and CompanyGroupId extras of the starting intent. onCreate wires
 * the list, asks for rows 1 to 10, and hands scrolling and swipes to listener objects. Those
 * listeners get this activity, can read its public fields (loading, loadEnabled, refreshEnabled,
 * atTop, firstChildTop), and can call loadPage or resetList. Each request's handler fills the
 * adapter's employees. A first page replaces the rows, later pages append, and a page shorter than
 * ten turns further loading off.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.addressbook.ui.PartnerEmployeeHeaderListener;
import app.addressbook.ui.PartnerEmployeeTabListener;
import app.contact.api.GroupEmployeeRequest;
import app.model.FileRecord;
import app.ui.AppUtil;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.SwipeTouchListener;

import java.util.ArrayList;

/**
 * The admins or the members of a partner company group (PartnerMemberType), in pages of ten:
 * scrolling to the end loads the next page, a swipe down or two stops at the top reload the first.
 */
public class AddressBookPartnerEmployeeActivity extends Activity {

    public enum PartnerMemberType {
        PartnerAdmin, PartnerMember
    }

    /** GroupEmployeeRequest hands its rows (name in fileName, English name in filePath, department in fileUrl) here. */
    public interface EmployeeListHandler extends GroupEmployeeRequest.GroupEmployeeCallback {
        void onGroupEmployeesLoaded(Context context, ArrayList<FileRecord> employees);
    }

    public PartnerMemberType memberType;
    public String companyId;
    public String companyGroupId;

    public ListView listView;
    public EmployeeAdapter adapter;
    public View loadingView;
    public View refreshHeader;

    /**
     * Set when a request is sent, and cleared when its handler gives its first answer, whether or
     * not rows came back.
     */
    public boolean loading;
    /** False once a page comes back short: there is nothing more to load. */
    public boolean loadEnabled = true;
    public boolean refreshEnabled = true;
    public boolean atTop;
    public int firstChildTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook_partneremployee);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        memberType = (PartnerMemberType) getIntent().getSerializableExtra("PartnerMemberType");
        companyId = getIntent().getStringExtra("CompanyId");
        companyGroupId = getIntent().getStringExtra("CompanyGroupId");

        listView = (ListView) findViewById(R.id.partner_employee_list);
        loadingView = findViewById(R.id.partner_employee_loading);
        refreshHeader = findViewById(R.id.partner_employee_refresh);
        adapter = new EmployeeAdapter();
        listView.setAdapter(adapter);
        // While employees is empty the list is hidden and this view shows instead, so it gets its
        // own swipe listener below; touches on it never reach the list's listener.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnScrollListener(new PartnerEmployeeScrollListener(this));

        SwipeTouchListener listSwipe = new SwipeTouchListener();
        listSwipe.listener = new PartnerEmployeeTabListener(this);
        listView.setOnTouchListener(listSwipe);
        SwipeTouchListener emptySwipe = new SwipeTouchListener();
        emptySwipe.listener = new PartnerEmployeeHeaderListener(this);
        findViewById(android.R.id.empty).setOnTouchListener(emptySwipe);

        // The first page is rows 1 to 10, the same page size that the handler's size test against
        // 10 expects.
        loadEmployees(1, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the rows and turns loading back on, so a later request for page one can fill the
     * list again; it sends no request itself.
     */
    public static void resetList(AddressBookPartnerEmployeeActivity activity) {
        activity.adapter.employees.clear();
        activity.adapter.notifyDataSetChanged();
        activity.loadEnabled = true;
    }

    public void loadPage(int start, int end) {
        loadEmployees(start, end);
    }

    /** Asks for the rows start..end (1-based) of the group's admins or members. */
    public void loadEmployees(final int start, int end) {
        loading = true;
        // Any type other than PartnerAdmin, including a null one from a missing extra, queries the
        // members.
        String api = memberType == PartnerMemberType.PartnerAdmin
                ? "PartnerDirectory/QueryCompanyGroupAdmin" : "PartnerDirectory/QueryCompanyGroupMember";
        GroupEmployeeRequest request = new GroupEmployeeRequest(this, api, companyId, null, companyGroupId, null, null, false);
        request.callback = new EmployeeListHandler() {
            boolean answered;

            @Override
            public void onGroupEmployeesLoaded(Context context, ArrayList<FileRecord> employees) {
                // The request reports a parse failure and then null again: only the first counts.
                if (answered) {
                    return;
                }
                answered = true;
                loading = false;
                loadingView.setVisibility(View.GONE);
                refreshHeader.setVisibility(View.GONE);
                // A failed request (null list) leaves the rows and loadEnabled as they were; only
                // the indicators are hidden and loading is cleared.
                if (employees == null) {
                    return;
                }
                // start is captured by the handler, so each answer knows which page it was for.
                // Page one replaces the rows, so a refresh does not show them twice; any other
                // page appends.
                if (start == 1) {
                    adapter.employees.clear();
                }
                adapter.employees.addAll(employees);
                // A full page of 10 keeps loading on. A last page of 7 (rows 11 to 17), or an
                // empty page, turns it off until resetList.
                loadEnabled = employees.size() >= 10;
                adapter.notifyDataSetChanged();
            }
        };
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("CompanyId", request.companyId));
        params.add(new Pair<>("CompanyGroupId", request.companyGroupId));
        // The bounds are 1-based and inclusive; the second page is asked for as 11 to 20.
        params.add(new Pair<>("OrderNumberStart", String.valueOf(start)));
        params.add(new Pair<>("OrderNumberEnd", String.valueOf(end)));
        params.add(new Pair<>("Language", AppUtil.getDefaultLocale()));
        request.sendJsonRequest(params, null, null);
    }

    /**
     * Row ids are positions, so they change whenever the rows are cleared or refilled.
     */
    public class EmployeeAdapter extends BaseAdapter {
        public ArrayList<FileRecord> employees = new ArrayList<>();

        @Override
        public int getCount() {
            return employees.size();
        }

        @Override
        public Object getItem(int position) {
            return employees.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list passes one, otherwise inflates the platform's
            // two-line item layout. The name and English name go on the first line and the
            // department on the second.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            FileRecord employee = employees.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(employee.fileName + " " + employee.filePath);
            ((TextView) row.findViewById(android.R.id.text2)).setText(employee.fileUrl);
            return row;
        }
    }
}

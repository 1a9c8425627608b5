/*
 * Receives a CompanyEmployeeListRequest result for AddChatMemberFragment. It turns the employees
 * into rows through the fragment's buildResults and hands them to the fragment's searchAdapter.
 */
package app.chat.ui;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import app.contact.api.CompanyEmployeeListRequest;
import app.model.ListItem;
import app.model.UserProfile2;

/**
 * Company employees found by a search: people and departments under their headers, or an empty
 * list. Dropped once the fragment's view is gone.
 */
public class SearchCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {
    public final AddChatMemberFragment fragment;

    public SearchCallback(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> employees, String errorMessage) {
        if (fragment.getView() == null) {
            return;
        }
        ArrayList<ListItem> items = fragment.buildResults(context, employees);
        // A null row list resets the adapter, so rows from an earlier search are not left on
        // screen.
        if (items != null) {
            fragment.searchAdapter.showItems(items);
        } else {
            fragment.searchAdapter.resetItems();
        }
        // The toast does not depend on the list update. It shows whether rows were shown or reset.
        if (errorMessage != null) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}

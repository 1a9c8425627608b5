/*
 * Handles the company-setting result. When the result is true, it downloads the company's employee
 * list into the contacts table. When it is false, it immediately marks the download as done in the
 * push preferences. Both paths set the same boolean flag, so the flag stays unset only when the
 * employee request returns no list or no rows are inserted.
 */
package app.addressbook;

import android.content.Context;
import android.content.SharedPreferences;

import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.CompanySettingRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import app.push2.PushPreferences;

import com.syriza.cmp.freecall.MainActivity;

import java.util.ArrayList;

public class SmallCompanyLoader implements CompanySettingRequest.CompanySettingCallback {
    public final MainActivity activity;
    public final PushPreferences settings;

    public SmallCompanyLoader(MainActivity activity, PushPreferences settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public void onSettingLoaded(Context context, boolean result) {
        if (result) {
            CompanyEmployeeListRequest request = new CompanyEmployeeListRequest(context,
                    activity.userInfo.companyId, activity.userInfo.currentUser, "",
                    null, null, null, activity.userInfo.companyId, 0, 0, null, false);
            request.listener = new CompanyEmployeeListRequest.CompanyEmployeeListCallback() {
                @Override
                public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> employeeList, String msg) {
                    if (null != employeeList) {
                        // The table is replaced wholesale: a null selection deletes every row
                        // before the new list is inserted. A null list skips this step and keeps
                        // the old rows.
                        ContactTable contactTable = new ContactTable(context, 4);
                        contactTable.delete(null, null);
                        int count = contactTable.insertEmployees(employeeList, "");
                        // The flag is set only if at least one row was inserted. An empty list
                        // still clears the table but leaves the flag unset.
                        if (count > 0) {
                            SharedPreferences.Editor editor = settings.preferences.edit();
                            editor.putBoolean("samllcompany_download_ok", true);
                            editor.commit();
                        }
                    }
                }
            };
            // Failures in this background download are not shown to the user.
            request.showErrors = false;
            request.sendRequest();
        } else {
            // A false setting result sets the same flag without downloading anything.
            SharedPreferences.Editor editor = settings.preferences.edit();
            editor.putBoolean("samllcompany_download_ok", true);
            editor.commit();
        }
    }
}

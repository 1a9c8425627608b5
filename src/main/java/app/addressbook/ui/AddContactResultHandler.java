/*
 * Handles the server's answer to an add-contact request made from a contact detail fragment,
 * turning success into a local cache write and an activity result for the caller. It reads
 * companyId, userCampId, qcallInfo, position and contact from the fragment it holds, so those
 * fields must be filled before the reply arrives. The friend list resync runs as a separate
 * request and reports back through a ContactSyncCallback bound to the same fragment.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;
import app.contact.api.AddContactApi;
import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.ContactRecord;
import com.syriza.cmp.freecall.R;

/**
 * On success it refreshes the menu, resyncs the friend list and upserts qcallInfo. The upsert
 * inserts when no account matches companyId plus accountId and updates otherwise. It then
 * returns Position, CompanyCode and EmployeeID with RESULT_OK. On failure no result is set. A
 * toast is shown either way.
 */
public class AddContactResultHandler implements AddContactApi.AddContactListener{

    public final AddressBookDetailFragment2 contactFragment;
    public final Activity activity;
    public AddContactResultHandler(AddressBookDetailFragment2 fragment, Activity activity) {
        contactFragment = fragment;
        this.activity = activity;
    }
    @Override
    public void onAddResult(Context context, boolean isSuccess) {
        String sMessage;
        if (isSuccess) {
            sMessage = activity.getResources().getString(R.string.add_success);
            // Asks the framework to rebuild the options menu, so the menu is prepared again the
            // next time it is shown.
            activity.invalidateOptionsMenu();
            MyFriendListRequest myFriendListRequest = new MyFriendListRequest(
                    context,contactFragment.companyId,contactFragment.userCampId, null, false);
            myFriendListRequest.listener = new ContactSyncCallback(contactFragment);
            myFriendListRequest.sendRequest();
            if(null != contactFragment.qcallInfo){
                // Opened with the same argument 9 that ContactSaveCallback uses for its account
                // writes.
                ContactTable table = new ContactTable(context, 9);
                ContactRecord  tmp = table.getAccount(contactFragment.qcallInfo.companyId,contactFragment.qcallInfo.accountId);
                if(null == tmp){
                    table.insertAccount(contactFragment.qcallInfo);
                }else{
                    table.updateAccountInfo(contactFragment.qcallInfo);
                }
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Position", contactFragment.position);
            returnIntent.putExtra("CompanyCode", contactFragment.contact.siteCode);
            returnIntent.putExtra("EmployeeID", contactFragment.contact.employeeId);
            // Only this branch sets a result, so on failure the activity keeps whatever result it
            // had, which by default is RESULT_CANCELED.
            activity.setResult(Activity.RESULT_OK, returnIntent);
        } else {
            sMessage = activity.getResources().getString(R.string.add_fail);
        }
        // The toast uses the held activity rather than the context passed to the callback.
        Toast.makeText(activity, sMessage, Toast.LENGTH_LONG).show();
    }
}

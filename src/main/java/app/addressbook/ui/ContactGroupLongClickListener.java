/*
 * Offers a delete action when a group row in the group list is long-pressed. Only rows whose
 * Registration is flagged get a choice dialog. Picking delete sends a DeleteGroupRequest for that
 * group, and a ContactGroupDeleteCallback then reloads the list or reports the failure.
 */
package app.addressbook.ui;

import android.view.View;
import android.widget.AdapterView;

import app.contact.api.DeleteGroupRequest;
import app.model.Registration;
import app.ui.ChoiceDialog;

import com.syriza.cmp.addressbook.AddressBookContactGroupActivity;
import com.syriza.cmp.freecall.R;

public class ContactGroupLongClickListener implements AdapterView.OnItemLongClickListener {

    public final AddressBookContactGroupActivity activity;

    public ContactGroupLongClickListener(AddressBookContactGroupActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Registration item = (Registration) parent.getItemAtPosition(position);
        boolean customGroup = item.isFlagged();
        if(customGroup){
            // Copied into a final local so the anonymous choice listener can still use it after
            // this method returns.
            final String groupId = item.id;

            ChoiceDialog dialog = new ChoiceDialog(activity);
            // The dialog holds a single entry, and R.id.action_delete is the choice id that comes
            // back in onChoiceSelected.
            dialog.addItem(activity.getResources(), R.string.action_bar_delete, android.R.drawable.ic_menu_delete, R.id.action_delete);

            dialog.listener = new ChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(int choiceId) {
                    if (choiceId == R.id.action_delete) {
                        // The request takes the activity's company and user ids plus the captured
                        // group id.
                        DeleteGroupRequest request = new DeleteGroupRequest(activity, activity.companyId, activity.userCampId, groupId, true);
                        request.listener = new ContactGroupDeleteCallback(activity);
                        request.submitDeleteGroup();
                    }
                }
            };
            // The dialog title joins the group name and code with one space, for example "Sales
            // 12".
            dialog.show(item.name + " " + item.code);
        }
        return true;
    }
}

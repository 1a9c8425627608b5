/*
 * Dialog click handler that, for any button index, sends a RemoveContactRequest for the host
 * fragment's current group. The request uses the host's companyId and userCampId and reports back
 * through a GroupUpdateCallback bound to the same host.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookGroupDetailFragment;

import java.util.ArrayList;
import java.util.Collections;

public class GroupSelectDialogListener implements DialogInterface.OnClickListener {
    public final AddressBookGroupDetailFragment host;
    public GroupSelectDialogListener(AddressBookGroupDetailFragment host) {
        this.host = host;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list passed to the request holds exactly one entry, the host's group, wrapped in a
        // mutable ArrayList.
        app.contact.api.RemoveContactRequest request =
                new app.contact.api.RemoveContactRequest(
                        host
                        .getActivity(), host.companyId, host.userCampId,
                new ArrayList<>(Collections.singletonList(host.group)));
        request.listener = new GroupUpdateCallback(host);
        request.submitRemoveContacts(true);
    }
}

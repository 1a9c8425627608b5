/*
 * Wraps a call to the detail fragment's populateDetails in a Runnable so it can be posted or
 * scheduled to run later.
 */
package app.addressbook.ui;

import com.syriza.cmp.addressbook.AddressBookDetailFragment2;

public class DeferredRefreshTask implements Runnable {
    public final AddressBookDetailFragment2 contactFragment;

    public DeferredRefreshTask(AddressBookDetailFragment2 fragment) {
        contactFragment = fragment;
    }

    @Override
    public void run() {
        contactFragment.populateDetails();
    }
}

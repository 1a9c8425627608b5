/*
 * Runs a pull-down refresh on the address book search fragment, but only when a refresh is pending
 * and none is already showing progress. In search mode it reloads the first 10 results for the
 * trimmed keyword. Otherwise it resets the search view and asks to confirm a sync.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookSearchFragment;
import com.syriza.cmp.library.SwipeTouchListener;

public class PartnerSearchStateListener implements SwipeTouchListener.SwipeListener {

    public final AddressBookSearchFragment partner;

    public PartnerSearchStateListener(AddressBookSearchFragment partner){
        this.partner = partner;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        if(direction.equals(SwipeTouchListener.SwipeDirection.TB)){
            // Both conditions must hold: pendingRefresh marks that a refresh is wanted, and a
            // visible progress bar means one is already running.
            if (partner.pendingRefresh && partner.reloadProgress.getVisibility() == View.GONE) {
                partner.reloadProgress.setVisibility(View.VISIBLE);
                if (partner.searchMode) {
                    String keyword = EditTextUtil.getTrimmedText(partner.searchEdit);
                    // An empty trimmed keyword has nothing to search, so the progress shown just
                    // above is hidden again.
                    if (keyword.length() > 0) {
                        partner.showLoading(false);
                        partner.searchContacts(1, 10, keyword);
                    } else {
                        partner.reloadProgress.setVisibility(View.GONE);
                    }
                } else {
                    // Outside search mode, the search view is reset before the sync prompt
                    // appears.
                    partner.resetSearchView();
                    partner.confirmSync();
                }
            }
        }
    }
}

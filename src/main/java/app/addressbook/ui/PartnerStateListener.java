/*
 * Runs a pull-down refresh on the address book search fragment whenever no refresh is already
 * showing progress. In search mode it reloads the first 10 results for the trimmed keyword.
 * Otherwise it resets the search view and asks to confirm a sync.
 */
package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookSearchFragment;
import com.syriza.cmp.library.SwipeTouchListener;

public class PartnerStateListener implements SwipeTouchListener.SwipeListener{

    public final AddressBookSearchFragment partner;

    public PartnerStateListener(AddressBookSearchFragment partner){
        this.partner = partner;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        if(direction.equals(SwipeTouchListener.SwipeDirection.TB)){
            // The progress bar doubles as a busy flag: the refresh goes ahead only while it is
            // hidden, and it is shown at once.
            if(partner.reloadProgress.getVisibility() == View.GONE){
                partner.reloadProgress.setVisibility(View.VISIBLE);
                if(partner.searchMode){
                    String keyword = EditTextUtil.getTrimmedText(partner.searchEdit);
                    // A blank keyword cancels the refresh by hiding the progress again; no request
                    // is sent.
                    if(keyword.length() > 0) {
                        partner.showLoading(false);
                        partner.searchContacts(1, 10, keyword);
                    }else{
                        partner.reloadProgress.setVisibility(View.GONE);
                    }
                }else{
                    // Outside search mode the search view is reset first, then the user is asked
                    // to confirm a sync.
                    partner.resetSearchView();
                    partner.confirmSync();
                }
            }
        }
    }

}

package app.addressbook.ui;

import android.view.View;

import com.syriza.cmp.addressbook.AddressBookEditGroupMemberActivity;

/**
 * Click listener in AddressBookEditGroupMemberActivity that resets the search
 * state and then searches members.
 */
public class EditGroupMemberClickListener implements View.OnClickListener {

    public final AddressBookEditGroupMemberActivity activity;

    public EditGroupMemberClickListener(AddressBookEditGroupMemberActivity activity) {
        this.activity = activity;
    }

    /**
     * The reset comes first, so the search starts from a cleared state.
     */
    @Override
    public void onClick(View v) {
        activity.suggestionAdapter.suggestions.clear();
        AddressBookEditGroupMemberActivity.searchMembers(activity);
    }
}

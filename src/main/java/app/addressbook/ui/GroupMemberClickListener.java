/*
 * Starts a new member search on click. It hides the footer if it is visible, records the tap
 * through ChatTracker and shows loading. It then stores the trimmed search text and calls
 * loadPartnerMembers with 1, 10 and true.
 */
package app.addressbook.ui;

import android.view.View;

import app.ui.ChatTracker;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity;

public class GroupMemberClickListener implements View.OnClickListener {
    public final AddressGroupMemberActivity activity;

    public GroupMemberClickListener(AddressGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        if (activity.footerView.getVisibility() == View.VISIBLE) {
            // Hiding is posted to the footer's message queue, not done inline during the click.
            activity.footerView.post(new HideViewRunnable(activity));
        }

        ChatTracker.track(activity);
        activity.showLoading();
        activity.searchKeyword = EditTextUtil.getTrimmedText(activity.searchEditText);
        activity.loadPartnerMembers(1, 10, true);
    }
}

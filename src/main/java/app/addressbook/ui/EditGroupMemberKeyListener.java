/*
 * Starts a member search from the keyboard's Enter key.
 */
package app.addressbook.ui;

import android.view.KeyEvent;
import android.view.View;

import com.syriza.cmp.addressbook.AddressBookEditGroupMemberActivity;

/**
 * OnKeyListener in AddressBookEditGroupMemberActivity; searches members when
 * the Enter key is released.
 */
public class EditGroupMemberKeyListener implements View.OnKeyListener {

    public final AddressBookEditGroupMemberActivity activity;

    public EditGroupMemberKeyListener(AddressBookEditGroupMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Action 1 is KeyEvent.ACTION_UP and key code 66 is KEYCODE_ENTER, so one press searches
        // once rather than on both key down and key up.
        if (event.getAction() == 1 && keyCode == 66) {
            AddressBookEditGroupMemberActivity.searchMembers(activity);
        }
        // Returns false so the key event is not consumed and other handling still runs.
        return false;
    }
}

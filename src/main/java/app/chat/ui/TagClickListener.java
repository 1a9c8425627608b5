/*
 * Calls FriendAuthorityLauncher.checkAuthority with the current user's id, the id stored as the
 * clicked view's String tag, and -1. Clicks in a secret chat are ignored.
 */
package app.chat.ui;

import android.app.Activity;
import android.view.View;

import app.cymerix.FriendAuthorityLauncher;
import app.config.UserSession;

public class TagClickListener implements View.OnClickListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public TagClickListener(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        Activity activity = holder.activity;
        String userId = UserSession.userId;
        if (!holder.fragment.isSecretChat) {
            new FriendAuthorityLauncher(activity).checkAuthority(userId, tag, -1);
        }
    }
}

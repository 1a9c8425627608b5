/*
 * Starts a chat with the user shown on the profile card when clicked, titled with that user's name
 * or, if the name is null or empty, with the setting_nodata string.
 */
package app.cymerix;

import android.view.View;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.home.CymeRixInfoActivity;

import app.chat.ChatHelper;

public class CopyClickListener implements View.OnClickListener {
    public final CymeRixInfoActivity activity;

    public CopyClickListener(CymeRixInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ChatHelper chatHelper = new ChatHelper(activity);
        if ((activity.userName == null) || (activity.userName.isEmpty())) {
            chatHelper.startChat(activity.userId, activity.getText(R.string.setting_nodata).toString());
        }
        else {
            chatHelper.startChat(activity.userId, activity.userName);
        }
    }
}

/*
 * Runs the fragment's member search when the Enter key is released.
 */
package app.pelronia.ui;

import android.view.KeyEvent;
import android.view.View;

import com.syriza.cmp.freecall.pelronia.TeamMemberListFragment;

public class EnterKeyListener implements View.OnKeyListener {
    public final TeamMemberListFragment fragment;

    public EnterKeyListener(TeamMemberListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int key, KeyEvent event) {
        // Matching only ACTION_UP runs the search once per press rather than on both down and up.
        if (event.getAction() == KeyEvent.ACTION_UP
                && key == KeyEvent.KEYCODE_ENTER) {
            TeamMemberListFragment.performSearch(fragment);
        }
        // Returns false even after searching, so the event is not consumed and the view's default
        // key handling still runs.
        return false;
    }
}

package app.pelronia.ui;

import android.view.View;

import com.syriza.cmp.freecall.pelronia.TeamMemberListFragment;

public class ConfirmClickListener implements View.OnClickListener {
    public final TeamMemberListFragment fragment;

    public ConfirmClickListener(TeamMemberListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Composing text is committed first, so the search that follows reads all of it.
        fragment.filterView.finishComposing();
        TeamMemberListFragment.performSearch(fragment);
    }
}

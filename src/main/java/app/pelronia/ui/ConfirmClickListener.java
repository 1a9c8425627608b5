package app.pelronia.ui;

import android.view.View;

import com.syriza.cmp.freecall.pelronia.AddChatMemberFragment;

public class ConfirmClickListener implements View.OnClickListener {
    public final AddChatMemberFragment fragment;

    public ConfirmClickListener(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The filter is confirmed first, so the search that follows runs after it.
        fragment.filterView.confirm();
        AddChatMemberFragment.performSearch(fragment);
    }
}

/*
 * Tracks whether the message list is scrolled fully to its top and stores the answer in the
 * fragment's showLoading flag, which ChatPanelActionListener checks before loading older messages.
 */
package app.chat.ui;

import android.view.View;
import android.widget.AbsListView;

public class ChatScrollListener implements AbsListView.OnScrollListener {

    public final ChatWindowFragment fragment;

    public ChatScrollListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(firstVisibleItem == 0){
            View firstView = view.getChildAt(0);
            // If the first item is visible but partly scrolled off, the flag is left as it was.
            if(firstView != null && firstView.getTop() == 0){
                fragment.showLoading = true;
            }
        }
        else{
            fragment.showLoading = false;
        }
    }

}

/*
 * Refreshes a chat message list after a file transfer succeeds, so newly received content shows
 * up; progress updates are ignored.
 */
package app.chat.ui;

import com.syriza.cmp.library.ChatFileHelper;

public class AdapterRefreshListener2 implements ChatFileHelper.TransferListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public AdapterRefreshListener2(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onProgressPercent(int percent) {

    }

    @Override
    public void onFinished(boolean success) {
        if (success) {
            ChatWindowFragment.MessageAdapter adapter = holder;
            // The refresh is skipped while the adapter's detached flag is set.
            if (!adapter.detached) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

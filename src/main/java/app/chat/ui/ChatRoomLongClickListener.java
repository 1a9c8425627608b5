/*
 * When a chat room in the list is long-pressed, shows a dialog titled with the room's display name
 * that offers a single delete item, and hands the choice to a DeleteChatRoomAction bound to that
 * room.
 */
package app.chat.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import app.model.ContactItem;
import app.ui.ChoiceDialog;

import com.syriza.cmp.freecall.R;

public class ChatRoomLongClickListener implements AdapterView.OnItemLongClickListener {
    public final ChatRoomFragment fragment;

    public ChatRoomLongClickListener(ChatRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows whose item is not a ContactItem get no dialog.
        if (item instanceof ContactItem) {
            ChatRoomFragment f = fragment;
            ContactItem room = (ContactItem) item;
            Activity fa = f.getActivity();
            ChoiceDialog dialog = new ChoiceDialog(fa);
            dialog.addItem(fa.getResources(), R.string.action_bar_delete, android.R.drawable.ic_menu_delete, R.id.action_delete);
            dialog.listener = new DeleteChatRoomAction(f, room);
            dialog.show(room.getDisplayName());
        }

        // Returns true in every case, so the long press counts as handled even when no dialog
        // appeared.
        return true;
    }
}

/*
 * Orders ContactItem rooms by favorite state and then by createdDate, for sorting the chat room
 * list.
 */
package app.chat.ui;

import app.model.ContactItem;

import java.util.Comparator;

public class ChatRoomTimeComparator implements Comparator {
    public ChatRoomTimeComparator(ChatRoomFragment.ChatListAdapter adapter) {
    }

    @Override
    public int compare(Object object1, Object object2) {
        ContactItem item1 = (ContactItem) object1;
        ContactItem item2 = (ContactItem) object2;
        // Starts at -1, which stands when item1 has the later date, or, when favorite states
        // differ, when item1 is not a favorite.
        int result = -1;
        // Within the same favorite state, equal dates compare as 0. A null item sorts before a
        // non-null one, and two nulls compare as 0.
        if (item1 != null && item2 != null) {
            if (item1.isFavorite == item2.isFavorite) {
                if (item1.createdDate.equals(item2.createdDate)) {
                    result = 0;
                } else if (!item1.createdDate.after(item2.createdDate)) {
                    result = 1;
                }
            } else {
                if (item1.isFavorite) {
                    result = 1;
                }
            }
        } else if (item1 == null) {
            if (item2 != null) {
                result = -1;
            } else {
                result = 0;
            }
        } else {
            result = 1;
        }
        return result;
    }

}

package app.chat.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import app.chat.ChatListLoader;
import app.contacts.SecretaryResumeDao;
import app.model.ChatGroup;
import app.model.ListItem;

/**
 * Holds the search fragment that the chat list loader reports to. The user's helpers, asked for
 * when none were stored, are stored (a row per tree, or one row for a helper without trees), and
 * the first becomes the room listed at the top of the personal list.
 */
public class ChatListLoaderCallback implements ChatListLoader.ChatListLoaderCallback {
    public final AddChatMemberFragment owner;

    public ChatListLoaderCallback(AddChatMemberFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onHelpersLoaded(Context context, ArrayList<ChatGroup> helpers) {
        if (helpers == null || helpers.size() == 0) {
            return;
        }
        SecretaryResumeDao dao = new SecretaryResumeDao(context);
        dao.delete(null, null);
        for (ChatGroup helper : helpers) {
            if (helper.trees == null || helper.trees.size() == 0) {
                dao.insert(row(helper, null));
            } else {
                for (ChatGroup.Tree tree : helper.trees) {
                    dao.insert(row(helper, tree));
                }
            }
        }
        ChatGroup first = helpers.get(0);
        owner.firstChatRoom = new ListItem(first.name, first.groupId, first.name, first.nickName, 2);
        // A list already shown for an empty box is rebuilt with the helper on top.
        if (owner.getView() != null && owner.searchView.getText().length() == 0) {
            owner.searchAdapter.showItems(owner.searchAdapter.loadItems());
        }
    }

    static ContentValues row(ChatGroup helper, ChatGroup.Tree tree) {
        ContentValues values = new ContentValues();
        values.put("helperId", helper.groupId);
        values.put("helperName", helper.name);
        values.put("helperNickName", helper.nickName);
        values.put("helperPic", helper.photo);
        values.put("helperDescription", helper.description);
        values.put("ModifyDate", helper.modifyDate);
        if (tree != null) {
            values.put("treeId", tree.treeId);
            values.put("eventStatus", tree.eventStatus);
            values.put("treeTypeId", tree.typeId);
            values.put("treeTypeName", tree.typeName);
            values.put("treeGroupId", tree.groupId);
            values.put("treeGroupName", tree.groupName);
            values.put("treeDescription", tree.description);
        }
        return values;
    }
}

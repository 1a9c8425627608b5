package app.chat.ui;

import app.chat.ChatListLoader;

/**
 * Holds the search fragment that the chat list loader reports to.
 */
public class ChatListLoaderCallback implements ChatListLoader.ChatListLoaderCallback {
    public final ChatSearchFragment owner;

    public ChatListLoaderCallback(ChatSearchFragment owner) {
        this.owner = owner;
    }
}

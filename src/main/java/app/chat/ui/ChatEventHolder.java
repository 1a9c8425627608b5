/*
 * Holds a ChatWindowFragment reference as an EventNotifier listener, and declares no methods.
 */
package app.chat.ui;

import events.EventNotifier;

public class ChatEventHolder implements EventNotifier.Listener
{
    public final ChatWindowFragment fragment;

    public ChatEventHolder(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }
}

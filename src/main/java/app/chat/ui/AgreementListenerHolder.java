/*
 * Carries a ChatRoomFragment and a MeetingRoom for use as a CheckTeamOwnTask listener, and
 * declares no methods of its own.
 */
package app.chat.ui;

import app.freecall.pelronia.CheckTeamOwnTask;
import parcel.MeetingRoom;

public class AgreementListenerHolder implements CheckTeamOwnTask.Listener
{
    public final ChatRoomFragment fragment;
    public final MeetingRoom callback;

    public AgreementListenerHolder(ChatRoomFragment fragment, MeetingRoom callback) {
        this.fragment = fragment;
        this.callback = callback;
    }
}

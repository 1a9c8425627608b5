/*
 * Holds, for an InsertMessagesRequest, the user a sent message is reported for and whether it went
 * by the alternate route; both are fixed once the object is built.
 */
package app.addressbook;

import freecall.api.InsertMessagesRequest;

/**
 * Where a message sent through InsertMessagesRequest is reported: the user it is reported for,
 * and whether it went by the alternate route (reported as type "2").
 */
public class InsertMessagesListener implements InsertMessagesRequest.Listener {
    public final String target;
    /**
     * sendPushMessage sets this true for a wake-up notice and false for a missed-call notice.
     */
    public final boolean isAlternate;

    public InsertMessagesListener(String target, boolean isAlternate) {
        this.target = target;
        this.isAlternate = isAlternate;
    }
}

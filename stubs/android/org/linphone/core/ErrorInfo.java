package org.linphone.core;

/** Stand-in for the native SIP core (not served): why a call ended. */
public class ErrorInfo {
    /**
     * The reason is a plain field, None until set, not the native error's reason.
     */
    public Reason reason = Reason.None;

    public Reason getReason() {
        return reason;
    }
}

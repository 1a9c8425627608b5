package org.linphone.core;

/** Stand-in for the native SIP core (not served): why a call or a registration failed. */
public enum Reason {
    /**
     * Lists fewer reasons than the core's enum.
     */
    None, NoResponse, Forbidden, Declined, NotFound, NotAnswered, Busy, IOError, DoNotDisturb,
    Unauthorized, NotAcceptable
}

package org.linphone.core;

/** Stand-in for the native SIP core (not served): the media encryption of calls. */
public enum MediaEncryption {
    None, SRTP, ZRTP, DTLS
}

package org.linphone.core;

/** Stand-in for the native SIP core (not served): the SIP transport of an account. */
public enum TransportType {
    Udp, Tcp, Tls, Dtls
}

package org.linphone.core;

/** Stand-in for the native SIP core (not served): an account's AVPF (RTCP feedback) mode. */
public enum AVPFMode {
    Default, Disabled, Enabled
}

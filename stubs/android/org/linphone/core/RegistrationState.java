package org.linphone.core;

/** Stand-in for the native SIP core (not served): a proxy config's registration state. */
public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}

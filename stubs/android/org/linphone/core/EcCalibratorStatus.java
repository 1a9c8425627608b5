package org.linphone.core;

/** Stand-in for the native SIP core (not served): the progress of an echo calibration. */
public enum EcCalibratorStatus {
    InProgress, Done, Failed, DoneNoEcho
}

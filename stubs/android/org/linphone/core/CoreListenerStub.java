/*
 * Only three of the core's listener callbacks exist here.
 */
package org.linphone.core;

/**
 * Stand-in for the native SIP core (not served): the core's listener, with an empty body for
 * each event so a listener overrides only what it needs.
 */
public class CoreListenerStub {
    public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
    }

    public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState state, String message) {
    }

    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
    }
}

/*
 * The callback ServiceWaitThread calls on the main thread.
 */
package org.linphone.service;

/** Told on the main thread once LinphoneService is ready. */
public interface ServiceWaitThreadListener {
    void onServiceReady();
}

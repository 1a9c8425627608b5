package org.linphone.core;

/** Stand-in for the native SIP core (not served): one codec the core offers. */
public class PayloadType {
    public final String mimeType;
    public boolean enabled;

    public PayloadType(String mimeType, boolean enabled) {
        this.mimeType = mimeType;
        this.enabled = enabled;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * This stub has no enable(), unlike the core's PayloadType.
     */
    public boolean enabled() {
        return enabled;
    }
}

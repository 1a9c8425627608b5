package org.linphone.core;

import java.util.LinkedHashMap;

/** Stand-in for the native SIP core (not served): a call's video flag and custom SIP headers. */
public class CallParams {
    public final LinkedHashMap<String, String> customHeaders = new LinkedHashMap<>();
    public boolean videoEnabled;

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** The header's value, or null when the call carries no such header. */
    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    public void enableVideo(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }
}

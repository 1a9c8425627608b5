/*
 * Turns a dial string into an address on the shared core and invites it with per-call parameters.
 * newOutgoingCall is the audio-only, non-team form with no headers.
 */
package org.linphone.call;

import android.util.Pair;

import java.util.List;

import org.linphone.core.Address;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.tools.Log;

/** Places outgoing calls on the core. */
public class CallManager {
    public final Core core;
    /** Whether the last call placed is a team call, which opens the in-call screen without camera. */
    public boolean teamCall;

    public CallManager(Core core) {
        this.core = core;
    }

    public void newOutgoingCall(String to, String displayName) {
        newOutgoingCall_CustomHeader(to, displayName, false, false, null);
    }

    /** Calls the address with the video flag and the custom SIP headers given. */
    public void newOutgoingCall_CustomHeader(String to, String displayName, boolean video, boolean isTeamCall,
                                             List<Pair<String, String>> headers) {
        Address address = core.interpretUrl(to);
        // A string that cannot be parsed is logged and nothing is placed, leaving teamCall as it
        // was.
        if (address == null) {
            Log.e("[Call Manager] Couldn't convert to String to Address : ", to);
            return;
        }
        if (displayName != null) {
            address.setDisplayName(displayName);
        }
        CallParams params = core.createCallParams(null);
        params.enableVideo(video);
        // Headers are added in list order; a null list adds none.
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                params.addCustomHeader(header.first, header.second);
            }
        }
        // Set just before the invite, so LinphoneContext's Connected handler sees this call's
        // value. It stays until the next call is placed.
        teamCall = isTeamCall;
        core.inviteAddressWithParams(address, params);
    }
}

/*
 * On creation, finds the outgoing call still being set up and shows its callee and progress. It
 * follows that call's state changes until the call leaves the setup phase.
 */
package org.linphone.call;

import org.linphone.activities.ThemeableActivity;
import android.os.Bundle;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import org.linphone.LinphoneManager;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * Shows an outgoing call while it is being set up: the callee, calling or ringing, and hang up.
 * It closes once the call is answered (the in-call screen takes over) or ends.
 */
public class CallOutgoingActivity extends ThemeableActivity {
    public Call call;
    public String dialType;
    public boolean isVideo;
    public TextView status;

    public final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call c, Call.State state, String message) {
            // Only the call chosen in onCreate is followed.
            if (c != call) {
                return;
            }
            if (state == Call.State.OutgoingRinging || state == Call.State.OutgoingEarlyMedia) {
                status.setText(R.string.call_status_ringing);
            } else if (state != Call.State.OutgoingInit && state != Call.State.OutgoingProgress) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_outgoing);
        dialType = getIntent().getStringExtra("OUT_GOING_CALL_DIAL_TYPE");
        isVideo = getIntent().getBooleanExtra("OUT_GOING_CALL_IS_VIDEO", false);
        Core core = LinphoneManager.getCore();
        if (core != null) {
            for (Call c : core.getCalls()) {
                // The last outgoing, not yet connected call in getCalls order is taken.
                if (c.getDir() == Call.Dir.Outgoing && !c.connected) {
                    call = c;
                }
            }
        }
        if (call == null) {
            finish();
            return;
        }
        CallActivity.showRemote(this, call);
        status = (TextView) findViewById(R.id.call_status);
        // Only OutgoingRinging shows ringing at open. An early-media call shows calling until its
        // next state change.
        status.setText(call.getState() == Call.State.OutgoingRinging ? R.string.call_status_ringing : R.string.call_status_calling);
        CallActivity.hangUpOnClick(this, call);
        // The listener is added after status is assigned, because the listener writes to it.
        core.addListener(listener);
    }

    @Override
    public void onDestroy() {
        CallActivity.stopListening(listener);
        super.onDestroy();
    }
}

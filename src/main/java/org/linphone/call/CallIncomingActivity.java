/*
 * On creation, finds the ringing call on the core and shows it with answer and decline buttons. It
 * then waits for that call's next state change to close itself.
 */
package org.linphone.call;

import org.linphone.activities.ThemeableActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import org.linphone.LinphoneManager;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;

/** Rings an incoming call: the caller, with answer and decline. It closes when the call moves on. */
public class CallIncomingActivity extends ThemeableActivity {
    public Call call;

    public final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call c, Call.State state, String message) {
            // Any state other than IncomingReceived for this call closes the screen: answered,
            // declined here, or ended by the caller. Changes to other calls are ignored.
            if (c == call && state != Call.State.IncomingReceived) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_incoming);
        Core core = LinphoneManager.getCore();
        if (core != null) {
            for (Call c : core.getCalls()) {
                // With several calls ringing, the last one in getCalls order is the one shown.
                if (c.getState() == Call.State.IncomingReceived) {
                    call = c;
                }
            }
        }
        // With no core or no ringing call, the screen closes before any button or listener is set.
        if (call == null) {
            finish();
            return;
        }
        CallActivity.showRemote(this, call);
        ((TextView) findViewById(R.id.call_status)).setText(R.string.call_status_incoming);
        findViewById(R.id.btn_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call.getCore().acceptCall(call);
            }
        });
        findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call.getCore().declineCall(call, Reason.Declined);
            }
        });
        // This line is reached only when a call was found, so core is non-null here.
        core.addListener(listener);
    }

    @Override
    public void onDestroy() {
        CallActivity.stopListening(listener);
        super.onDestroy();
    }
}

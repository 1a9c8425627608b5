/*
 * Shows the current call. On creation it reads the remote party from the core's current call,
 * starts a timer and wires the hang-up button, then listens on the core until the last call is
 * released. The static helpers showRemote, hangUpOnClick and stopListening are shared with the
 * incoming and outgoing screens. Each screen adds its listener in onCreate and removes it in
 * onDestroy.
 */
package org.linphone.call;

import android.app.Activity;

import org.linphone.activities.ThemeableActivity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import org.linphone.LinphoneManager;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * The in-call screen: who the call is with, how long it lasts, and hang up. It closes, with
 * RESULT_OK to the main screen, once no call is left.
 */
public class CallActivity extends ThemeableActivity {
    public Call call;
    public boolean fromAnswerCall;
    public boolean turnOffCamera;
    public String currentUser;

    public final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call c, Call.State state, String message) {
            // A release while another call is still up keeps the screen open; only the release of
            // the last call finishes it.
            if (state == Call.State.Released && core.getCallsNb() == 0) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /** Fills the call_name and call_number views with the remote party. */
    public static void showRemote(Activity activity, Call call) {
        Address remote = call.getRemoteAddress();
        String number = remote == null ? "" : remote.getUsername();
        // A null remote fills both views with empty text. With no display name, the number doubles
        // as the name, so user 1001 shows 1001 twice.
        String name = remote == null || remote.getDisplayName() == null ? number : remote.getDisplayName();
        ((TextView) activity.findViewById(R.id.call_name)).setText(name);
        ((TextView) activity.findViewById(R.id.call_number)).setText(number);
    }

    /** Has the btn_hang_up button end the call. */
    public static void hangUpOnClick(Activity activity, final Call call) {
        activity.findViewById(R.id.btn_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button ends the call captured when it was wired, even if another call
                // becomes current later.
                call.getCore().terminateCall(call);
            }
        });
    }

    /** Takes a screen's listener off the core, if there is one. */
    public static void stopListening(CoreListenerStub listener) {
        // getCore returns null once the manager is gone, so teardown after destroy skips removal
        // instead of throwing.
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call);
        fromAnswerCall = getIntent().getBooleanExtra("FromAnswerCall", false);
        turnOffCamera = getIntent().getBooleanExtra("TurnOffCamera", false);
        currentUser = getIntent().getStringExtra("CurrentUser");
        Core core = LinphoneManager.getCore();
        call = core == null ? null : core.getCurrentCall();
        // Opened without a current call, the screen closes at once with RESULT_OK, the same result
        // as a normal end, and adds no listener.
        if (call == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        showRemote(this, call);
        ((TextView) findViewById(R.id.call_status)).setText(R.string.call_status_connected);
        Chronometer timer = (Chronometer) findViewById(R.id.call_timer);
        // The timer counts from when this screen opens, not from when the call connected.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        hangUpOnClick(this, call);
        // The listener is added last, after all views are set up; onDestroy removes it through
        // stopListening.
        core.addListener(listener);
    }

    @Override
    public void onDestroy() {
        stopListening(listener);
        super.onDestroy();
    }
}

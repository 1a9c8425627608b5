/*
 * Owns one LinphoneManager and attaches a call-state listener to its core. The constructor
 * registers sInstance and builds the manager. start starts the core, then adds the listener and
 * sets started; destroy undoes both. isReady is true only between start and destroy, while
 * instance() answers from construction until destroy. The listener sends each handled call state
 * to a screen or to the call records, and incoming calls first pass through onIncomingCall's
 * checks.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;

import com.syriza.cmp.freecall.MainActivity;

import org.linphone.activities.LinphoneActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.settings.LinphonePreferences;

import app.ralrivio.IncomingCallHandler;

/**
 * The SIP engine's life: creates the LinphoneManager (and its core) and, once started, opens the
 * call screens as calls change: an incoming call is checked (company host, do-not-disturb, busy)
 * and then rung on CallIncomingActivity; an outgoing call opens the outgoing screen; a connected
 * call opens the in-call screen; ended calls go into the app's call records.
 */
public class LinphoneContext {
    /**
     * Set by the constructor, so the most recently built context is the one isReady and instance()
     * see.
     */
    public static LinphoneContext sInstance;

    public final Context context;
    public final LinphoneManager linphoneManager;
    public boolean started;

    public final CoreListenerStub callListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Only four states are acted on here; every other state change passes through
            // unhandled.
            if (state == Call.State.IncomingReceived) {
                onIncomingCall(core, call);
            } else if (state == Call.State.OutgoingInit) {
                // The outgoing and in-call screens open only while LinphoneActivity is
                // instantiated; otherwise the state change shows no screen.
                if (LinphoneActivity.isInstanciated()) {
                    LinphoneActivity.startOutgoingCallActivity();
                }
            } else if (state == Call.State.Connected) {
                if (LinphoneActivity.isInstanciated()) {
                    // The first argument is true for a call this device received. teamCall is
                    // whatever the last newOutgoingCall_CustomHeader set, even when this call came
                    // in.
                    LinphoneActivity.instance().startIncallActivity(call.getDir() == Call.Dir.Incoming,
                            linphoneManager.callManager.teamCall);
                }
            } else if (state == Call.State.Released) {
                // The call's log entry moves into the app's call records (missed ones as missed).
                IncomingCallHandler.logMissedCalls(context, null);
            }
        }
    };

    public LinphoneContext(Context context) {
        this.context = context;
        // sInstance is set before the manager is built, so instance() already answers during
        // LinphoneManager's construction.
        sInstance = this;
        LinphonePreferences.instance().setContext(context);
        linphoneManager = new LinphoneManager(context);
    }

    public static boolean isReady() {
        return sInstance != null && sInstance.started;
    }

    public static LinphoneContext instance() {
        if (sInstance == null) {
            throw new RuntimeException("[Context] Linphone Context not available!");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void start(boolean isPush) {
        linphoneManager.startLibLinphone(isPush);
        // The listener is added only after the core starts, and started becomes true last, so
        // isReady never reports a context whose core is not yet running.
        linphoneManager.core.addListener(callListener);
        started = true;
    }

    public void destroy() {
        // The listener comes off before the manager stops the core, so it does not react to the
        // shutdown.
        linphoneManager.core.removeListener(callListener);
        linphoneManager.destroy();
        started = false;
        // Only the registered context clears sInstance, so destroying an older context leaves a
        // newer one in place.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * An incoming call rings only when it comes from a company host, do-not-disturb is off and
     * no other call is going on; otherwise it is ended or declined (and counted as missed).
     */
    public void onIncomingCall(Core core, Call call) {
        if (!LinphoneActivity.checkInComingCallDomain(context, call, true)) {
            return;
        }
        if (!LinphoneActivity.checkIsCallDoNotDisturbAndDeclinePlusMissedCall(context, call, core)) {
            return;
        }
        // Which first-call check runs depends only on whether MainActivity has an instance. A
        // false result from either check means the call does not ring here.
        boolean first = MainActivity.hasInstance()
                ? LinphoneActivity.checkInComingCallIsFirstOrDeclinePlusMissedCall(call, core)
                : LinphoneActivity.checkInComingCallIsFirstOrDecline(call, core);
        if (!first) {
            return;
        }
        Intent intent = new Intent(context, CallIncomingActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity, and this context need not be one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

/*
 * Reacts to SIP core events for calls and registration. Call-state changes set per-call flags on
 * the shared IncomingCallHandler and produce error toasts, tones and call-status reports.
 * Registration changes replay or drop a pending call intent and push the connection state to the
 * UI. The pendingStart and ready flags are cleared when a call begins and set by later states
 * (ringing or early media, then Connected). They are then read when the call ends or fails, to
 * choose which message and tone to give. The end and registration branches read
 * MainActivity.instance directly, so they assume it is set.
 */
package app.ralrivio;

import android.app.Activity;
import android.widget.Toast;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import app.addressbook.CallHelper;

import org.linphone.activities.LinphoneActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;

import app.ui.AnalyticsLogger;

public class CoreEventListener extends CoreListenerStub {
    /**
     * Shared with the rest of the app; this listener both reads and writes its flags,
     * registrationState and callIntent.
     */
    public final IncomingCallHandler handler;

    public CoreEventListener(IncomingCallHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCallStateChanged(Core lc, Call call, Call.State cstate, String message) {
        // Runs before the state chain below, so End gets both this refresh and the end-of-call
        // handling, while Released only refreshes.
        if (cstate == Call.State.End || cstate == Call.State.Released) {
            handler.refreshMissedCallCount();
        }
        if (cstate == Call.State.IncomingReceived) {
            // A new call clears both flags so values left from an earlier call can't change how
            // this one's end is reported.
            handler.pendingStart = false;
            handler.ready = false;
        }
        else if (cstate == Call.State.OutgoingInit || cstate == Call.State.OutgoingProgress) {
            handler.pendingStart = false;
            handler.ready = false;

            if (cstate == Call.State.OutgoingProgress) {
                // The start is reported once, on OutgoingProgress, not on OutgoingInit.
                if (LinphoneActivity.isInstanciated()) {
                    //report call start
                    CallHelper.reportCallStatus(MainActivity.instance, MainActivity.instance.userInfo.currentUser, "StartCall", call.getRemoteAddress().getUsername(), call.getCallLog().getCallId());
                }
            }
        }
        else if (cstate == Call.State.End || cstate == Call.State.Error) {
            Activity activity = MainActivity.instance;
            // Checked first for both End and Error: a NotAcceptable reason wins over any message
            // text, but only when message is non-null.
            if (message != null && call.getErrorInfo().getReason() == Reason.NotAcceptable) {
                handler.showToast(activity.getString(R.string.error_incompatible_media) + activity.getString(R.string.message_call_fail), Toast.LENGTH_SHORT);
            }
            else if (message != null && cstate == Call.State.Error) {
                if ("Not Found".equals(message)) {
                    handler.showToast(activity.getString(R.string.error_call_number) + activity.getString(R.string.message_call_fail), Toast.LENGTH_LONG);
                }
                else if ("Busy here".equals(message)) {
                    // pendingStart is true only if ringing or early media was seen for this call,
                    // so a busy reply after ringing is treated as no answer, and one before
                    // ringing as busy.
                    if (handler.pendingStart) {
                        handler.showToast(activity.getString(R.string.error_user_not_answer) + activity.getString(R.string.message_call_fail), Toast.LENGTH_LONG);
                        handler.playRingtone(R.raw.no_answer, 2800L);
                    }
                    else {
                        handler.showToast(activity.getString(R.string.error_user_busy), Toast.LENGTH_LONG);
                        handler.playRingtone(R.raw.busy, 2800L);
                    }
                }
                else if ("Request Timeout".equals(message)) {
                    // The call record is reported only for dial type "1"; the toast and tone
                    // follow for every timeout.
                    if ("1".equals(IncomingCallHandler.dialType)) {
                        handler.reportCallRecord(true);
                    }
                    handler.showToast(activity.getString(R.string.error_call_fail), Toast.LENGTH_LONG);
                    handler.playRingtone(R.raw.not_ringing, 0);
                }
                else if (call.getErrorInfo().getReason() == Reason.DoNotDisturb) {
                    handler.showToast(activity.getString(R.string.error_user_dnd), Toast.LENGTH_LONG);
                }
                else {
                    // Unmatched errors show the raw message after the unknown-error text, e.g. " -
                    // Service Unavailable" appended.
                    handler.showToast(activity.getString(R.string.error_unknown) + " - " + message, Toast.LENGTH_LONG);
                    handler.playRingtone(R.raw.internetfailure, 0);
                }
            }
            else if (message != null && cstate == Call.State.End) {
                Reason reason = call.getErrorInfo().getReason();
                if ("Call declined".equals(message)) {
                    handler.showToast(activity.getString(R.string.error_call_fail), Toast.LENGTH_LONG);
                    handler.playRingtone(R.raw.not_ringing, 0);
                }
                else if (reason != Reason.NotAnswered && !("Call terminated".equals(message) && !handler.ready)) {
                    if (reason != Reason.Declined && reason != Reason.DoNotDisturb) {
                        // The tone is skipped when the custom invite header has more than one
                        // character on the remote parameters, or failing that on the current
                        // parameters; a one-character value counts as absent.
                        boolean hasPelroNiaHeader = false;
                        String inviteM = call.getRemoteParams().getCustomHeader("x-TMinviteP");
                        if (inviteM != null && inviteM.length() > 1) {
                            hasPelroNiaHeader = true;
                        }
                        else {
                            inviteM = call.getCurrentParams().getCustomHeader("x-TMinviteP");
                            if (inviteM != null && inviteM.length() > 1) {
                                hasPelroNiaHeader = true;
                            }
                        }
                        if (!hasPelroNiaHeader) {
                            handler.playRingtone(R.raw.terminated, 0);
                        }
                    }
                }
            }
            // Both End and Error are reported, with the detail built from state and message, e.g.
            // "Error,Not Found".
            if (LinphoneActivity.isInstanciated()) {
                //report call end
                CallHelper.reportCallStatus(MainActivity.instance, MainActivity.instance.userInfo.currentUser, "EndCall", cstate.toString() + "," + message, call.getCallLog().getCallId());
            }
        }
        else if (cstate == Call.State.OutgoingRinging || cstate == Call.State.OutgoingEarlyMedia) {
            // Marks that the callee was reached, which the "Busy here" branch uses to tell
            // no-answer from busy.
            handler.pendingStart = true;
        }
        else if (cstate == Call.State.Connected) {
            // Lets a later "Call terminated" end play the terminated tone.
            handler.ready = true;
        }
    }

    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState cstate, String message) {
        // Only IOError and Unauthorized failures produce a toast.
        if (cstate.equals(RegistrationState.Failed)) {
            MainActivity activity = MainActivity.instance;
            if (cfg.getError() == Reason.Forbidden) {
            }
            if (cfg.getError() == Reason.IOError) {
                handler.showToast(activity.getString(R.string.error_io_error), Toast.LENGTH_LONG);
            }
            if (cfg.getError() == Reason.Unauthorized) {
                handler.showToast(activity.getString(R.string.error_unauthorized), Toast.LENGTH_LONG);
            }
        }

        if (cstate.equals(RegistrationState.Ok)) {
            // A call intent held while registering is replayed once registration succeeds; it is
            // not cleared here.
            if (handler.callIntent != null) {
                MainActivity.instance.handleIntent(handler.callIntent, false);
            }
        }
        else if (cstate.equals(RegistrationState.Failed) || cstate.equals(RegistrationState.None) || cstate.equals(RegistrationState.Cleared)) {
            // A failed, absent or cleared registration drops the pending intent; the toast is
            // shown only if MainActivity is running.
            if (handler.callIntent != null) {
                handler.callIntent = null;
                if (MainActivity.isRunning()) {
                    handler.showToast(MainActivity.instance.getString(R.string.error_sip_connection), Toast.LENGTH_LONG);
                }
            }
        }

        if (LinphoneActivity.isInstanciated()) {
            // Stores and publishes a state when none is stored yet, or when it differs from the
            // stored one and isn't Progress; e.g. Ok, Progress, Ok publishes only the first Ok, so
            // the UI and analytics see each change once.
            if (handler.registrationState == null || (!RegistrationState.Progress.equals(cstate) && !handler.registrationState.equals(cstate))) {
                handler.registrationState = cstate;
                if (MainActivity.instance.callFragment != null) {
                    MainActivity.instance.callFragment.updateConnectionState(cstate);
                }

                MainActivity activity = MainActivity.instance;
                //report register status
                AnalyticsLogger.logEvent(activity, activity.userInfo.currentUser, "RegisterStatus", cstate.toString(), message);
            }
        }
    }
}

/*
 * Handles one echo-canceller calibration run. Progress reports are ignored. On the final status
 * the listener unregisters itself, routes audio back to the earpiece, enables echo cancellation
 * unless no echo was found, resets the audio mode to normal and writes a result summary to the
 * calibration preference.
 */
package app.ralrivio;

import android.content.Context;
import android.media.AudioManager;
import android.preference.Preference;

import com.syriza.cmp.freecall.FreeCallPreferenceActivity;
import com.syriza.cmp.freecall.R;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;

public class EchoCalibrationListener extends CoreListenerStub {
    public final Context context;
    public final SipAccounts.PreferenceCallback listener;

    public EchoCalibrationListener(Context context, SipAccounts.PreferenceCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
        if (status == EcCalibratorStatus.InProgress) {
            return;
        }
        // After removal, a later calibration needs a new listener registered.
        lc.removeListener(this);

        LinphoneManager.getAudioManager().routeAudioToEarPiece();
        // Any status other than the three below leaves the summary empty.
        String str = "";
        if (status == EcCalibratorStatus.DoneNoEcho) {
            str = context.getString(R.string.no_echo);
        }
        else if (status == EcCalibratorStatus.Done) {
            // The measured delay fills the format string as text, e.g. 120 becomes "120".
            str = String.format(context.getString(R.string.ec_calibrated), String.valueOf(delayMs));
        }
        else if (status == EcCalibratorStatus.Failed) {
            str = context.getString(R.string.failed);
        }

        // Cancellation stays on for Done and also for Failed; only DoneNoEcho turns it off.
        lc.enableEchoCancellation(status != EcCalibratorStatus.DoneNoEcho);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (listener != null) {
            // the callback belongs to the preference screen that shows the calibration result
            FreeCallPreferenceActivity activity = ((FreeCallPreferenceActivity.EchoCalibrationCallback) listener).activity;
            Preference pref = activity.findPreference("key_pref_audio_echo_canceller_cal");
            pref.setSummary(str);
        }
    }
}

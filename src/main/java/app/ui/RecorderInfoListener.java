/*
 * Handles media recorder info events for the attachment panel: reaching the duration or file size
 * limit opens the voice send dialog, and an unknown event is treated as a recording failure.
 */
package app.ui;

import android.media.MediaRecorder;

import com.syriza.cmp.library.AttachmentPanel2;

public class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final AttachmentPanel2 panel;

    public RecorderInfoListener(AttachmentPanel2 panel) {
        this.panel = panel;
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only these three info codes act; any other is ignored.
        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what || MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {
            AttachmentPanel2.showVoiceSendDialog(panel, true);
        } else if (MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN == what) {
            panel.handleRecordFailure();
        }
    }
}

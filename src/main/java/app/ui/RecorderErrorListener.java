/*
 * Turns every MediaRecorder error, whatever its what and extra codes, into a call to the
 * AttachmentPanel2's handleRecordFailure.
 */
package app.ui;

import android.media.MediaRecorder;

import com.syriza.cmp.library.AttachmentPanel2;

public class RecorderErrorListener
  implements MediaRecorder.OnErrorListener
{
  public final AttachmentPanel2 panel;

  public RecorderErrorListener(AttachmentPanel2 panel)
  {
    this.panel = panel;
  }

  public void onError(MediaRecorder paramMediaRecorder, int paramInt1, int paramInt2)
  {
	  panel.handleRecordFailure();
  }
}

/*
 * On dialog cancel, deletes the AttachmentPanel2's temporary audio recording when its path is set;
 * the path field is left unchanged and the delete result is ignored.
 */
package app.ui;

import android.content.DialogInterface;

import com.syriza.cmp.library.AttachmentPanel2;

import java.io.File;

public class TempFileCancelListener
  implements DialogInterface.OnCancelListener
{
  public final AttachmentPanel2 panel;

  public TempFileCancelListener(AttachmentPanel2 panel)
  {
    this.panel = panel;
  }

  public void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.panel.recordAudioTempFilePath != null)
      new File(this.panel.recordAudioTempFilePath).delete();
  }
}

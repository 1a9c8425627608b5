/*
 * Dialog button handler that cancels the dialog, so any cancel listener attached to it runs; the
 * panel argument is not kept.
 */
package app.ui;

import android.content.DialogInterface;

import com.syriza.cmp.library.AttachmentPanel2;

public class DialogCancelClickListener
  implements DialogInterface.OnClickListener
{
  public DialogCancelClickListener(AttachmentPanel2 attachmentPanel)
  {
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.cancel();
  }
}

/*
 * Dialog confirm handler that forwards the click to the AttachmentPanel2's external click
 * listener, passing the panel's audio button as the clicked view; nothing happens when no listener
 * is set.
 */
package app.ui;

import android.content.DialogInterface;

import com.syriza.cmp.library.AttachmentPanel2;

public class DialogConfirmClickListener
  implements DialogInterface.OnClickListener
{
  public final AttachmentPanel2 panel;

  public DialogConfirmClickListener(AttachmentPanel2 panel)
  {
    this.panel = panel;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (this.panel.externalClickListener != null)
      this.panel.externalClickListener.onClick(this.panel.audioButton);
  }
}

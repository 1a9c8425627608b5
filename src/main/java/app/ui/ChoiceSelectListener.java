/*
 * Dialog item handler that looks up the clicked position in the owning ChoiceDialog's adapter
 * items and reports that item's id to the dialog's listener when present.
 */
package app.ui;

import android.content.DialogInterface;

public class ChoiceSelectListener
  implements DialogInterface.OnClickListener
{
  public final ChoiceDialog owner;

  public ChoiceSelectListener(ChoiceDialog owner)
  {
    this.owner = owner;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    ChoiceDialog.ChoiceItem localObject = this.owner.adapter.items.get(paramInt);
    ChoiceDialog.OnChoiceListener listener = this.owner.listener;
    if (listener != null)
      listener.onChoiceSelected(localObject.id);
  }
}

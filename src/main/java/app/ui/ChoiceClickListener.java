/*
 * Dialog click handler that maps the clicked position to an item in the owning ChoiceDialog's
 * adapter and passes that item's id to the dialog's listener, if one is set.
 */
package app.ui;

import android.content.DialogInterface;

public class ChoiceClickListener
  implements DialogInterface.OnClickListener
{
	public final ChoiceDialog owner;

  public ChoiceClickListener(ChoiceDialog owner)
  {
    this.owner = owner;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    ChoiceDialog.ChoiceItem localObject = owner.adapter.items.get(paramInt);
    ChoiceDialog.OnChoiceListener listener = owner.listener;
    if (listener != null)
      listener.onChoiceSelected(localObject.id);
  }
}

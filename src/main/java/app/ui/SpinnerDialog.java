/*
 * A plain Dialog subclass that adds no behaviour; whoever creates it supplies all of its content.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;

/** The bare dialog that LoadingDialog.createSpinnerDialog fills with a spinner. */
public class SpinnerDialog extends Dialog {
    public SpinnerDialog(Context context) {
        super(context);
    }
}

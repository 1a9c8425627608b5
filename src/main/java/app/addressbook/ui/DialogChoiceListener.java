package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.ContactCallHandler;

/**
 * Two-choice dialog listener: the first item calls the number with the dial
 * prefix, any other item calls the fallback number.
 */
public class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final ContactCallHandler owner;
    public final String prefix;
    public final String fallback;

    public DialogChoiceListener(ContactCallHandler owner, String prefix, String fallback) {
        this.owner = owner;
        this.prefix = prefix;
        this.fallback = fallback;
    }

    /**
     * Item order matters: index 0 dials the stored prefix plus dial prefix; every other index
     * dials the fallback number unchanged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // Example: dialPrefix "9" and prefix "123" dial "9123".
            String number = owner.callSettings.dialPrefix + prefix;
            owner.callNumber(true, number, "2", true);
        } else {
            ContactCallHandler instance = owner;
            String number = fallback;
            instance.callNumber(false, number, "2", true);
        }
    }
}

/*
 * An EditText for the dialer number that also carries a prefix label, a prefix number, a dial type
 * and a label-only flag. The three strings are kept non-null by the setters. Clearing the prefix
 * leaves the typed text as it is.
 */
package org.linphone.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialer's number field. Besides the typed number it keeps the prefix picked from the
 * company's phone rules: its label, the number dialed in front of the typed one and the dial
 * type it stands for. A label-only prefix (a picked contact's name) has no number or type.
 */
public class AddressText extends EditText {
    public String preFixText = "";
    public String preFixNumber = "";
    public String dialType = "";
    public boolean labelOnly;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getPreFixText() {
        return preFixText;
    }

    public String getPreFixNumber() {
        return preFixNumber;
    }

    public String getDialType() {
        return dialType;
    }

    public void clearPreFixTextNumber() {
        // Resets all three strings to empty and labelOnly to false; the typed digits stay in the
        // field.
        setPreFixTextAndNumber("", "", false, "");
    }

    public void setPreFixTextAndNumber(String prefixText, String prefixNumber, boolean labelOnly, String dialType) {
        // Null arguments become empty strings, so the getters never return null through this path.
        this.preFixText = prefixText == null ? "" : prefixText;
        this.preFixNumber = prefixNumber == null ? "" : prefixNumber;
        this.dialType = dialType == null ? "" : dialType;
        this.labelOnly = labelOnly;
    }

    public void setTextWithPreFixTextAndNumber(String text, String prefixText, String prefixNumber, boolean labelOnly,
                                               String dialType) {
        // The text is set before the prefix, so a TextWatcher fired by setText still sees the old
        // prefix values.
        setText(text == null ? "" : text);
        setPreFixTextAndNumber(prefixText, prefixNumber, labelOnly, dialType);
    }

    /** Adds a typed digit at the end of the number. */
    public void addDigit(String digit) {
        // append always adds at the end of the text, wherever the cursor is.
        append(digit);
    }
}

package app.addressbook.ui;

import android.widget.TextView;

import com.syriza.cmp.addressbook.AddressBookEditContactActivity;

public final class ContactFieldReader {

    /**
     * Returns the field's text after the activity's nullToEmpty step, not the raw input.
     */
    public static String normalizeText(TextView editText, AddressBookEditContactActivity activity) {
        String cont = editText.getText().toString();
        cont = activity.nullToEmpty(cont);
        return cont;
    }
}

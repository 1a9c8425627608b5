/*
 * Returns an EditText's current text with outer whitespace removed.
 */
package app.addressbook.ui;

import android.widget.EditText;

public final class EditTextUtil {
    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }
}

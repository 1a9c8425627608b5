/*
 * Appends a list's size and a suffix, then returns the builder's entire text: "To " plus 3 items
 * and " people" gives "To 3 people".
 */
package app.chat.ui;

import java.util.ArrayList;

public final class ListTextUtil {
    public static String appendSizeAndSuffix(ArrayList recipients, StringBuilder stringBuilder, String suffix) {
        stringBuilder.append(recipients.size());
        stringBuilder.append(suffix);
        return stringBuilder.toString();
    }
}

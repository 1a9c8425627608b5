/*
 * Small helpers that append to a caller's StringBuilder in place and return nothing.
 */
package app.chat.ui;

import android.content.Context;

public final class StringBuilderUtil {
    /**
     * Looks up resId as a string through the context, then adds the suffix right after it.
     */
    public static void appendResourceString(Context context, int resId, StringBuilder sb, String suffix) {
        sb.append(context.getString(resId));
        sb.append(suffix);
    }

    /** Appends the three parts to sb in order. */
    public static void append(StringBuilder sb, String first, String second, String third) {
        sb.append(first).append(second).append(third);
    }
}

package app.util;

public final class StringUtils {
    /** Joins the parts in order; a null part adds "null", as string concatenation does. */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}

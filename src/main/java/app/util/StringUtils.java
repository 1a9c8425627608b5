/*
 * Static string helpers: a varargs joiner, and a separator normalizer built from one regex
 * replacement followed by trimming at both ends.
 */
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

    /**
     * Turns each run of separators (blanks, commas, semicolons, slashes, '|', and the full-width
     * comma, semicolon and enumeration comma) into one separator and drops them at both ends:
     * "02-1234; 5678" with "," gives "02-1234,5678".
     */
    public static String normalizeSeparators(String text, String separator) {
        // quoteReplacement keeps a separator such as "$" or "\" from being read as a group
        // reference; e.g. " ;a/ b; " with "," becomes ",a,b," before the trimming loops below.
        String joined = text.replaceAll("[\\s,;/|\uFF0C\uFF1B\u3001]+",
                java.util.regex.Matcher.quoteReplacement(separator));
        // An empty separator matches every start and end, so the length check ends the loop at
        // once instead of looping forever.
        while (joined.startsWith(separator) && separator.length() > 0) {
            joined = joined.substring(separator.length());
        }
        while (joined.endsWith(separator) && separator.length() > 0) {
            joined = joined.substring(0, joined.length() - separator.length());
        }
        return joined;
    }
}

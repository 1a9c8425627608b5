/*
 * A static helper that concatenates a varargs array of strings; calling it with no parts returns
 * an empty string.
 */
package util;

public final class Joiner {

    /**
     * Concatenates the parts with no separator: ("14", "(", "34", ")") gives "14(34)". A null part
     * appends "null".
     */
    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}

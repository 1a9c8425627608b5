/*
 * Appends first and then second to the caller's builder, which stays changed, and returns its
 * whole text.
 */
package android.support.v4.media;

/** Small string helper: the builder's text with two more parts appended. */
public final class a_2 {
    public static String a(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}

/*
 * Joins the three strings in order; a null part appears as "null".
 */
package android.support.v4.media;

/** Small string helper: the three parts joined. */
public final class f_2 {
    public static String a(String first, String second, String third) {
        return first + second + third;
    }
}

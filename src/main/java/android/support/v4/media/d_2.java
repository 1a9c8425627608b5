/*
 * Returns a new StringBuilder that already holds the given text, ready for appending.
 */
package android.support.v4.media;

/** Small string helper: a builder that starts with the given text. */
public final class d_2 {
    public static StringBuilder a(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }
}

/*
 * Keeps the context that supplies the key and derives the IV from a token's version. buildIv
 * always returns exactly 16 characters, whatever the input length.
 */
package account;

import android.content.Context;

/**
 * Holds what the account token cipher needs: the context whose R.string.ka is the AES key, and
 * the IV rule. A token is AES/CBC/PKCS5Padding over the ";;"-joined login values, Base64 encoded,
 * and stored with its version so it can be read back with the same IV.
 */
public class TokenEncryptor {

    public final Context context;

    public TokenEncryptor(Context context) {
        this.context = context;
    }

    /**
     * The IV for a token version: the version text padded with '0' to the 16-byte AES block, or
     * cut to it. "2.0" gives "2.00000000000000"; a null or empty version gives sixteen '0'.
     */
    public String buildIv(String version) {
        StringBuilder sb = new StringBuilder(version == null ? "" : version);
        while (sb.length() < 16) {
            sb.append('0');
        }
        // A longer version keeps only its first 16 characters; for example, a 20-character version
        // loses its last four.
        return sb.substring(0, 16);
    }
}

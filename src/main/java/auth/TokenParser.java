/*
 * Reverses the token encryption: the Base64 text is decoded, decrypted with AES in CBC mode with
 * PKCS5 padding, read as UTF-8 and split into fields. The key comes from an app string resource
 * and the IV from TokenEncryptor.buildIv, so the version passed in must be the one the token was
 * written with.
 */
package auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.syriza.cmp.freecall.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import account.TokenEncryptor;

/**
 * Reads back an account token written by LoginNewActivity.handleLoginResult.
 */
public class TokenParser {

    /**
     * Decrypts the token with the R.string.ka key and the IV of its version, and splits it on ";;".
     * The parts are user, company id, Chinese name, English name, email and account, in that
     * order; empty parts are kept. Returns null when the token is empty or cannot be decrypted.
     */
    public static String[] parseToken(Context context, String token, String tokenVersion) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        try {
            TokenEncryptor encryptor = new TokenEncryptor(context);
            String key = context.getString(R.string.ka);
            String iv = encryptor.buildIv(tokenVersion);
            // Key and IV are the UTF-8 bytes of these strings, so their byte lengths must suit AES
            // (16 for the IV; 16, 24 or 32 for the key), or init throws and null is returned.
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] plain = cipher.doFinal(Base64.decode(token, Base64.DEFAULT));
            // The -1 limit keeps trailing empty fields, e.g. "a;;;;" splits into three parts
            // instead of one.
            return new String(plain, "UTF-8").split(";;", -1);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Computes once, at class load, a Base64 string by RSA-encrypting the UTF-8 bytes of "CMP" with a
 * public key built from an embedded Base64 modulus. getCloudKey64 supplies the modulus,
 * getCloudKey builds the PublicKey and getCmpSignature runs the cipher. PKCS#1 encryption padding
 * is randomized, so the value differs on each process start.
 */
package app.ui;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

public class CmpSignatureHolder
{
  /**
   * Null when building the key or encrypting failed; readers must handle that.
   */
  public static final String cmpSignature;

  static
  {
    cmpSignature = getCmpSignature(getCloudKey64());
    // result is not used
    Locale.getDefault().getLanguage();
  }

  private static PublicKey getCloudKey(String paramString)
    throws Exception
  {
    byte[] modulus = Base64.decode(paramString, 2);
    // Both byte arrays are read as unsigned big-endian magnitudes (signum 1), so a leading high
    // bit cannot make the number negative.
    RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, Base64.decode("AQAB", 2)));
    return KeyFactory.getInstance("RSA").generatePublic(spec);
  }

  private static String getCmpSignature(String paramString)
  {
    try
    {
      PublicKey key = getCloudKey(paramString);
      Cipher localCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
      // Mode 1 is Cipher.ENCRYPT_MODE; output is Base64 with flag 2, NO_WRAP, so it has no line
      // breaks.
      localCipher.init(1, key);
      return Base64.encodeToString(localCipher.doFinal("CMP".getBytes("UTF-8")), 2);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  private static String getCloudKey64()
  {
    return "yHZ3eo/RE1rHWFOBcLlA89u9+tCfjKaDLmP6aQylSB3sIouchnPZFY2HvHPksXBzT9ocYNeaFKoZIH/tO8dzjJJEBvUqx5m40BLcmZLBgpewxVU83HzYldm3PSFuvbO4obuC1/UPpqmXuCHQ4P2r48pHjNU182146IXvvPs7ZMk=";
  }
}

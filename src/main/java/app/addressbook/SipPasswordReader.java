/*
 * Reads the stored SIP password. The push preference value is Base64-decoded without line
 * wrapping, decrypted by FileUtils with a key string taken from resources, and read as UTF-8.
 */
package app.addressbook;

import android.content.Context;
import android.util.Base64;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;

import app.push2.PushPreferences;

public class SipPasswordReader {
    public String getSipPassword(Context context) {
        PushPreferences pushPreferences = new PushPreferences(context);
        String sipPassword = pushPreferences.preferences.getString("fc_sip_pd", "");
        // A missing or empty value is returned as an empty string. Once decoding starts, a failed
        // decryption or charset conversion returns null instead.
        if (sipPassword != null && sipPassword.length() > 0) {
            byte[] encoded = Base64.decode(sipPassword, Base64.NO_WRAP);

            sipPassword = null;

            byte[] bytes = FileUtils.decrypt(context.getString(R.string.ki), encoded);
            if (bytes != null) {
                try {
                    sipPassword = new String(bytes, "UTF-8");
                } catch (Exception ex) {
                }
            }
        }
        return sipPassword;
    }
}

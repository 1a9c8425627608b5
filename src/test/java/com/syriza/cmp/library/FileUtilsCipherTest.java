/*
 * Round-trips FileUtils.encrypt and decrypt. One test stores an encrypted SIP password under
 * fc_sip_pd as unwrapped Base64 and reads it back through SipPasswordReader. The other checks that
 * a wrong key, a changed last byte or a too-short input never gives the plaintext back.
 */
package com.syriza.cmp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.syriza.cmp.freecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.addressbook.SipPasswordReader;
import app.push2.PushPreferences;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsCipherTest {

    /** The SIP password is stored encrypted, as FirstLoginRequest does, and read back by the app. */
    @Test
    public void storedSipPasswordReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = FileUtils.encrypt(context.getString(R.string.ki), "Pässwort-1");
        // commit writes synchronously, so the reader sees the value at once.
        new PushPreferences(context).preferences.edit()
                .putString("fc_sip_pd", Base64.encodeToString(data, Base64.NO_WRAP)).commit();

        assertEquals("Pässwort-1", new SipPasswordReader().getSipPassword(context));
    }

    @Test
    public void otherKeyOrChangedDataDoesNotGiveTheText() {
        byte[] text = "alice".getBytes(StandardCharsets.UTF_8);
        byte[] data = FileUtils.encrypt("key-one", "alice");

        assertFalse(Arrays.equals(text, FileUtils.decrypt("key-two", data)));
        // Flipping the lowest bit of the last byte changes the data by one bit; decryption must
        // then not return the text, whether it gives null or other bytes.
        data[data.length - 1] ^= 1;
        assertFalse(Arrays.equals(text, FileUtils.decrypt("key-one", data)));
        // A four-byte input must give null instead of throwing.
        assertEquals(null, FileUtils.decrypt("key-one", new byte[4]));
    }
}

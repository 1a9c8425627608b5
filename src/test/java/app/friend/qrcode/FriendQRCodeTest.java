package app.friend.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.addressbook.ContactTabHostFragment;
import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.friend.FriendQRCodeTabHostActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.model.AddressBookContact;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FriendQRCodeTest {

    /** The code a user's "my QR code" page shows, as the QR reader reads it off the screen. */
    static Result myCode(String userId) throws Exception {
        // The CurrentTab extra opens the page that shows the user's own code. The CurrentUser
        // extra that scanner() sets is the id that code is made from.
        Intent intent = scanner(userId).putExtra("CurrentTab", "MyQRCodeFragment");
        FriendQRCodeTabHostActivity screen = Robolectric.buildActivity(FriendQRCodeTabHostActivity.class, intent).setup().get();
        // Work posted during setup runs here, before the page's qrBitmap is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 of the pager is the own-code page and page 0 is the scanner, as the other tests
        // use them.
        Bitmap bitmap = ((MyQRCodeFragment) screen.pagerAdapter.fragments[1]).qrBitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // getPixels copies ARGB ints row by row with stride w, which is the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer thresholds the pixels to black and white. decode throws when no code is
        // found, and that fails the test through its throws clause.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
    }

    /** Hands a decoded code to the scanner page the way the scanner's decoder does. */
    static AlertDialog scan(Host host, QRScanFragment page, Result code) {
        // The scanner beeps on a read: the host's player takes any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The callback is read by reflection from the decorated barcode view, so the test reaches
        // the listener without a camera frame.
        BarcodeCallback callback = ReflectionHelpers.getField(page.barcodeView.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(code, null));
        // Settling lets posted work run, so the page's dialog is shown before it is fetched.
        host.settle();
        // This is the latest dialog shown, whether it is the confirmation or the refusal.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void dropFriendships() {
        dropFriends();
    }

    /** Takes every friendship ("my_contacts" rows of DataType "F") out of the stand-in server. */
    public static void dropFriends() {
        JSONArray contacts = StandInServer.running.table("my_contacts");
        // The loop walks backwards so a removal does not shift rows still to be visited. With two
        // "F" rows at 0 and 1, a forward loop would remove row 0, move the other row to index 0,
        // then go to i = 1 and miss it.
        for (int i = contacts.length() - 1; i >= 0; i--) {
            // optString gives "" when DataType is absent, so such rows are kept.
            if ("F".equals(contacts.optJSONObject(i).optString("DataType"))) {
                contacts.remove(i);
            }
        }
    }

    /** J26: Alice scans Bob's code from her personal contacts, confirms, and Bob is her friend. */
    @Test
    public void scanningAFriendsCodeAddsTheFriend() throws Exception {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        // The code is made on its own activity, apart from the host, before the navigation starts.
        Result bobsCode = myCode("U1002@corp.example");

        ContactTabHostFragment contacts = com.syriza.cmp.addressbook.AddressBookTest.tab(main);
        // Switches to the personal page without animation. The settle that follows lets the pager
        // create it.
        contacts.viewPager.setCurrentItem(1, false);
        host.settle();
        AddressBookPersonalFragment personal = (AddressBookPersonalFragment) contacts.pagerAdapter.fragments[1];
        personal.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        // Item 1 of the add-contact chooser opens the QR screen. AddressBookTest uses item 0 to
        // open the picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity top = host.settle();
        assertTrue(top instanceof FriendQRCodeTabHostActivity);
        QRScanFragment scanner = (QRScanFragment) ((FriendQRCodeTabHostActivity) top).pagerAdapter.fragments[0];

        AlertDialog confirm = scan(host, scanner, bobsCode);
        // The title tells the add confirmation apart from the invalid-code refusal.
        assertEquals(top.getString(R.string.addressbook_personal_add_from_qrcode_confirm), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming closes the QR screen and leaves the main screen on top.
        assertTrue(host.settle() instanceof MainActivity);

        boolean listed = false;
        for (int i = 0; i < personal.adapter.getCount(); i++) {
            AddressBookContact contact = (AddressBookContact) personal.adapter.getItem(i);
            // The |= makes one matching friendship row anywhere in the list enough.
            listed |= "F".equals(contact.dataType) && "U1002@corp.example".equals(contact.campId);
        }
        assertTrue(listed);
    }

    /** A code made by the "my QR code" page reads back, in the scanner, to the id it was made from. */
    @Test
    public void myQRCodeReadsBackToItsId() throws Exception {
        Host host = new Host();
        FriendQRCodeTabHostActivity screen = (FriendQRCodeTabHostActivity) host.start(scanner("U1001@corp.example"));
        QRScanFragment page = (QRScanFragment) screen.pagerAdapter.fragments[0];
        // The scanning screen is signed in as a different user from the code's, so the id that
        // comes back can only come from the scanned payload.
        scan(host, page, myCode("P2001@partner.example")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The decoded id is returned in the result intent under SCAN_RESULT, with RESULT_OK.
        assertEquals("P2001@partner.example", shadowOf(screen).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** A code that does not decrypt with the app's key (here a bare Base64 id) is refused. */
    @Test
    public void codeThatDoesNotDecryptIsRefused() {
        Host host = new Host();
        FriendQRCodeTabHostActivity screen = (FriendQRCodeTabHostActivity) host.start(scanner("U1001@corp.example"));
        QRScanFragment page = (QRScanFragment) screen.pagerAdapter.fragments[0];
        // NO_WRAP leaves off the trailing newline. The payload is well-formed Base64 but not
        // encrypted, so the refusal comes from decryption and not from Base64 decoding.
        String bare = Base64.encodeToString("U1002@corp.example".getBytes(), Base64.NO_WRAP);
        // A Result built by hand, with no raw bytes and no result points.
        AlertDialog refused = scan(host, page, new Result(bare, null, null, BarcodeFormat.QR_CODE));
        assertEquals(screen.getString(R.string.invalid_qrcode_content), shadowOf(refused).getTitle());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Accepting the refusal finishes the scanning screen.
        assertTrue(screen.isFinishing());
    }

    static Intent scanner(String userId) {
        // Targets the QR activity with only CurrentUser set. Callers add CurrentTab when they need
        // a page other than the default.
        return new Intent(RuntimeEnvironment.getApplication(), FriendQRCodeTabHostActivity.class).putExtra("CurrentUser", userId);
    }
}

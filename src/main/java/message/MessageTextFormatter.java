/*
 * Helpers for message display and the sticker screens. Message text becomes a SpannableString for
 * a text view, and a preview flattens its line breaks first. Two launchers open the sticker shop
 * or a pack's detail screen, starting from an activity or a fragment.
 */
package message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.sticker.StickerDetailActivity;
import com.syriza.cmp.sticker.StickerShopActivity;

import app.sticker.StickerPack;

/**
 * Turns a message's text into what a text view shows.
 */
public final class MessageTextFormatter {

    /** The text as a Spannable; null shows as empty. textSize and flags size inline images. */
    public static Spannable toSpannable(Context context, String text, float textSize, int flags) {
        return new SpannableString(text == null ? "" : text);
    }

    /** A message for a one-line preview: its lines joined by blanks. */
    public static CharSequence formatMessage(Context context, String text, float textSize, int flags) {
        // Only '\n' is replaced: "a\nb" becomes "a b", while a "\r\n" pair keeps its '\r'. Null
        // stays null, and toSpannable turns it into empty text.
        return toSpannable(context, text == null ? null : text.replace('\n', ' '), textSize, flags);
    }

    /**
     * Opens the sticker shop: for a result through the fragment when one is given, else through the
     * activity; a negative request code starts it without a result.
     */
    public static void openStickerShop(Activity activity, Fragment fragment, int requestCode) {
        Intent intent = new Intent(activity, StickerShopActivity.class);
        // A negative code overrides a given fragment: the shop starts plainly from the activity
        // and no result comes back.
        if (requestCode < 0) {
            activity.startActivity(intent);
        } else if (fragment != null) {
            // When started through the fragment, the result arrives at the fragment's
            // onActivityResult, not the activity's.
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Opens a pack's detail screen (the pack as the "category" extra) for a result. */
    public static void openStickerDetail(Activity activity, StickerPack.PackInfo pack, int requestCode) {
        Intent intent = new Intent(activity, StickerDetailActivity.class);
        intent.putExtra("category", pack);
        activity.startActivityForResult(intent, requestCode);
    }
}

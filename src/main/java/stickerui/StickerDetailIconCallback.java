/*
 * A download callback that, on success, loads the pack icon for the activity's category into the
 * given image. It skips screens that are already destroyed.
 */
package stickerui;

import android.widget.ImageView;

import com.syriza.cmp.sticker.StickerDetailActivity;

import app.sticker.StickerPack;

/**
 * Shows the pack's big icon on the detail screen once its download into "_shop" has finished.
 */
public class StickerDetailIconCallback implements StickerPack.DownloadCallback {
    public final StickerDetailActivity activity;
    public final ImageView image;

    public StickerDetailIconCallback(StickerDetailActivity activity, ImageView image) {
        this.activity = activity;
        this.image = image;
    }

    @Override
    public void onComplete(boolean success) {
        // The destroyed check keeps a late download from drawing into a finished activity.
        if (success && !activity.destroyed) {
            StickerPack.loadIconInto(activity, activity.category, image);
        }
    }
}

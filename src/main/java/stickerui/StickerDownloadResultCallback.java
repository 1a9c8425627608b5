/*
 * A result listener for the download screen's icon request. It clears the activity's pending task
 * and, for a live screen, decodes the response body into a bitmap and shows it.
 */
package stickerui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.library.HttpRequestTask;
import com.syriza.cmp.sticker.StickerDownloadActivity;

/**
 * Shows the pack's big icon on the download screen when its request answers 200 with a picture.
 */
public class StickerDownloadResultCallback implements HttpRequestTask.ResultListener {
    public final StickerDownloadActivity activity;

    public StickerDownloadResultCallback(StickerDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Pair<Integer, Pair<String, byte[]>> result, Bundle extras) {
        // The request is over, so onDestroy has nothing left to cancel.
        activity.detailTask = null;
        // result.first is the status code and result.second.second holds the body bytes; a code
        // other than 200 or a missing body leaves the image unchanged.
        if (!activity.destroyed && result.first == 200 && result.second != null && result.second.second != null) {
            byte[] data = result.second.second;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null for bytes that are not a picture, and that case is
            // ignored.
            if (bitmap != null) {
                activity.imageView.setImageBitmap(bitmap);
            }
        }
    }
}

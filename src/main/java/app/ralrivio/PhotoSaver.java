/*
 * HTTP result listener that stores a downloaded picture: a 200 response with a non-empty body is
 * decoded, scaled to 480 by 640 pixels, re-encoded as JPEG at quality 100 and saved under
 * fileName.
 */
package app.ralrivio;

import app.ui.AppUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import java.io.ByteArrayOutputStream;

import app.model.ImageFormat;

import com.syriza.cmp.library.HttpRequestTask;

public class PhotoSaver implements HttpRequestTask.ResultListener {
    public final String fileName;

    public PhotoSaver(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void onResult(Pair<Integer, Pair<String, byte[]>> result, Bundle params) {
        if (result.first == 200 && result.second != null && result.second.second != null && result.second.second.length > 0) {
            byte[] mediaData = null;
            ImageFormat mFormat = ImageFormat.JPEG;
            // An undecodable body yields null, and then nothing is saved.
            Bitmap bitmap1 = BitmapFactory.decodeByteArray(result.second.second, 0, result.second.second.length);
            if (bitmap1 != null) {
                // The fixed size ignores the source aspect ratio, so images that aren't 3:4 are
                // stretched.
                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, 480, 640, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Recycling comes after compress, which still needs the pixels.
                bitmap1.recycle();
                bitmap2.recycle();

                mediaData = baos.toByteArray();
            }

            if (mediaData != null) {
                AppUtil.savePictureFile(fileName, mediaData, mFormat);
            }
        }
    }
}

/*
 * Completes a PersonalInfoRequest after its photo download and calls that request's listener once
 * per callback. A null path reports null even though the profile was parsed.
 */
package app.api;

import app.ui.ImageDownloadTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class PhotoDownloadCallback implements ImageDownloadTask.DownloadListener {
    public final PersonalInfoRequest request;
    public PhotoDownloadCallback(PersonalInfoRequest request) {
        this.request = request;
    }
    @Override
    public void onDownloaded(String name, String filePath) {
        if(filePath!=null) {
            if(filePath=="") {
                request.listener.onPersonalInfo(request.context, request.personalInfo);
            } else {
                // A file that decodes is re-encoded as PNG at quality 100 and stored as the
                // profile's photo bytes. If decoding fails, the profile is still delivered,
                // without the photo bytes.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    request.personalInfo.photo = imageBytes;
                }
                request.listener.onPersonalInfo(request.context, request.personalInfo);
            }
        } else {
            request.listener.onPersonalInfo(request.context, null);
        }
    }
}

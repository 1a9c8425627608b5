/*
 * Wraps a DownloadCallback. After a successful download it rewrites the file in place through
 * AppUtil.writeBitmapWithAlpha with alpha 153. It then forwards the unchanged result to the
 * wrapped callback, if there is one.
 */
package app.sticker;

import app.ui.AppUtil;

import java.io.File;

public class FileDeleteCallback implements StickerPack.DownloadCallback {
    public final File file;
    public final StickerPack.DownloadCallback callback;

    public FileDeleteCallback(File file, StickerPack.DownloadCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onComplete(boolean result) {
        if (result) {
            AppUtil.writeBitmapWithAlpha(file, file, 153);
        }
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}

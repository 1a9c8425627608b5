/*
 * Completes a pack install after its archive download. On success it unzips the archive into
 * extractDir, renames iconFile to tabIconFile, and writes srcFile to dstFile with alpha 153 before
 * deleting srcFile. It then deletes the archive and passes the outcome to the wrapped callback.
 */
package app.sticker;

import app.ui.AppUtil;

import com.syriza.cmp.library.FileUtils;

import java.io.File;

public class InstallCallback implements StickerPack.DownloadCallback {
    public final File archive;
    public final File extractDir;
    public final File iconFile;
    public final File tabIconFile;
    public final File srcFile;
    public final File dstFile;
    public final StickerPack.DownloadCallback callback;

    public InstallCallback(File archive, File extractDir, File iconFile, File tabIconFile, File srcFile, File dstFile, StickerPack.DownloadCallback callback) {
        this.archive = archive;
        this.extractDir = extractDir;
        this.iconFile = iconFile;
        this.tabIconFile = tabIconFile;
        this.srcFile = srcFile;
        this.dstFile = dstFile;
        this.callback = callback;
    }

    @Override
    public void onComplete(boolean result) {
        if (result) {
            try {
                FileUtils.unzip(this.archive, this.extractDir);
            } catch (Exception e) {
                // A failed unzip removes the partly extracted folder and turns the result into
                // failure.
                FileUtils.deleteDir(this.extractDir);
                result = false;
            }
            if (result) {
                // From here the result reflects only the rename; the alpha write and the srcFile
                // deletion still run if the rename failed.
                result = this.iconFile.renameTo(this.tabIconFile);

                AppUtil.writeBitmapWithAlpha(this.srcFile, this.dstFile, 153);

                // Must come after the write, which reads srcFile.
                this.srcFile.delete();
            }
        }

        // Attempted on success and failure alike.
        this.archive.delete();

        if (this.callback != null) {
            this.callback.onComplete(result);
        }
    }
}

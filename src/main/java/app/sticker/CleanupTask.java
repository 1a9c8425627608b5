/*
 * Deletes sticker pack folders from the sticker root on a background thread and reports the result
 * to a ResultCallback on the UI thread. The caller passes one Pair of a Context and the packs to
 * keep. doInBackground locates the root with StickerPack.getStickerDir. It removes each subfolder
 * that is not _shop, _tab or _data and does not match a kept pack's folderName.
 */
package app.sticker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.syriza.cmp.library.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class CleanupTask extends AsyncTask<Pair<Context, ArrayList<StickerPack>>, Object, Boolean> {
    /**
     * May be null, in which case the result is dropped.
     */
    public final StickerPack.ResultCallback callback;

    public CleanupTask(StickerPack.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Pair<Context, ArrayList<StickerPack>>...array) {
        // Only the first Pair is read.
        Context c = array[0].first;
        ArrayList<StickerPack> packs = array[0].second;

        File root = StickerPack.getStickerDir(c);
        // listFiles gives null for a missing or unreadable root; that case and an empty root
        // return true with nothing deleted.
        File[] files = root.listFiles();
        boolean result = true;

        if (files != null && files.length > 0) {
            // A null or empty list keeps no pack, so the else branch removes every non-reserved
            // folder; plain files at the root are never touched.
            if (packs != null && packs.size() != 0) {
                // Delete pack folders that belong to none of the given packs
                for (File f : files) {
                    if (f.isDirectory()) {
                        String name = f.getName();
                        if (!"_shop".equals(name) && !"_tab".equals(name) && !"_data".equals(name)) {
                            boolean shouldDelete = true;
                            for (StickerPack pack : packs) {
                                // Exact, case-sensitive match; a pack with a null folderName
                                // matches nothing.
                                if (name.equals(pack.info.folderName)) {
                                    shouldDelete = false;
                                    break;
                                }
                            }
                            if (shouldDelete) {
                                // &= always evaluates deleteDir, so one failure does not stop
                                // later deletions but leaves result false.
                                result &= FileUtils.deleteDir(f);
                            }
                        }
                    }
                }
            } else {
                for (File f : files) {
                    if (f.isDirectory()) {
                        String name = f.getName();
                        if (!"_shop".equals(name) && !"_tab".equals(name) && !"_data".equals(name)) {
                            result &= FileUtils.deleteDir(f);
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

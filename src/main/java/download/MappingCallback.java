/*
 * Listens for SetCategoryMappingTask on behalf of the sticker download screen. It holds the
 * activity and the category pack it was created for, both fixed at construction.
 */
package download;

import com.syriza.cmp.sticker.StickerDownloadActivity;

import app.sticker.StickerPack;
import app.sticker.net.SetCategoryMappingTask;

/**
 * The download screen's answer to SetCategoryMappingTask: the task marks the category as mapped and
 * starts the download on the activity.
 */
public class MappingCallback implements SetCategoryMappingTask.SetCategoryMappingListener {
    public final StickerDownloadActivity activity;
    public final StickerPack.PackInfo category;

    public MappingCallback(StickerDownloadActivity activity, StickerPack.PackInfo category) {
        this.activity = activity;
        this.category = category;
    }
}

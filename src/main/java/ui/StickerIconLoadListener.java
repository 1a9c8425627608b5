/*
 * A download callback for a sticker tab icon. On success it calls the panel's setStickerIcon again
 * for the same pack and view. On failure it leaves the icon as it is.
 */
package ui;

import android.content.Context;
import android.widget.ImageView;

import com.syriza.cmp.sticker.EmoticonPanel3;

import app.sticker.StickerPack;

/**
 * When a tab icon of a sticker pack has been downloaded into the tab folder, builds the tab's icon
 * again from the files, without starting further downloads.
 */
public class StickerIconLoadListener implements StickerPack.DownloadCallback {
    public final EmoticonPanel3 panel;
    public final Context context;
    public final StickerPack.PackInfo pack;
    public final ImageView view;

    public StickerIconLoadListener(EmoticonPanel3 panel, Context context, StickerPack.PackInfo pack, ImageView view) {
        this.panel = panel;
        this.context = context;
        this.pack = pack;
        this.view = view;
    }

    @Override
    public void onComplete(boolean success) {
        if (success) {
            // Passes the same pack and view the download was started for, so the icon lands on
            // that tab.
            panel.setStickerIcon(context, pack, view, null, false, null, null);
        }
    }
}

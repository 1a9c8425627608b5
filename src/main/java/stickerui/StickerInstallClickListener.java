/*
 * A click listener that starts StickerDownloadActivity, passing the shown pack's category as the
 * "category" extra.
 */
package stickerui;

import android.content.Intent;
import android.view.View;

import com.syriza.cmp.sticker.StickerDetailActivity;
import com.syriza.cmp.sticker.StickerDownloadActivity;

/**
 * The detail screen's download button: opens the download screen for the shown pack, for request
 * 1000, whose result onActivityResult reads.
 */
public class StickerInstallClickListener implements View.OnClickListener {
    public final StickerDetailActivity activity;

    public StickerInstallClickListener(StickerDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, StickerDownloadActivity.class);
        intent.putExtra("category", activity.category);
        // Request code 1000 must match the code the detail activity's onActivityResult checks;
        // changing one means changing the other.
        activity.startActivityForResult(intent, 1000);
    }
}

/*
 * Runnable that switches the attachment panel to its selected image and makes the panel visible.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.syriza.cmp.library.AttachmentPanel2;

public class AttachmentPanelUpdate implements Runnable {
    public final AttachmentPanel2 panel;

    public AttachmentPanelUpdate(AttachmentPanel2 panel) {
        this.panel = panel;
    }

    public void run() {

        ImageView toggleImage = panel.toggleImage;
        if (toggleImage != null) {
            toggleImage.setImageResource(panel.imageResIdSelected);
        }
        // currentImageId is updated even when there is no toggle image, so the panel's recorded
        // image matches the selected one either way.
        panel.currentImageId = panel.imageResIdSelected;
        panel.setVisibility(View.VISIBLE);
    }
}

/*
 * Owns a CameraPreview and opens or releases its camera. opened records whether Camera.open gave a
 * camera; close stops the preview, which also clears the frame listener, before releasing the
 * camera.
 */
package app.camera.preview;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Drives the camera from the thread of handler: the camera work that PreviewRequestTask and
 * PreviewFlagRunnable queue runs there, and only while the camera is opened.
 */
public class CameraController {
    public final Handler handler;
    public final CameraPreview preview = new CameraPreview();
    public boolean opened;

    public CameraController(Handler handler) {
        this.handler = handler;
    }

    public void open() {
        preview.camera = Camera.open();
        opened = preview.camera != null;
    }

    public void close() {
        opened = false;
        if (preview.camera != null) {
            // Stopping the preview first ensures frames stop and the listener is dropped before
            // release.
            preview.setPreviewing(false);
            preview.camera.release();
            preview.camera = null;
        }
    }
}

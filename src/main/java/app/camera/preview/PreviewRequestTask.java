/*
 * Requests a single preview frame for a listener. run checks the owner's opened flag on the
 * calling thread, then posts work to the owner's handler. That work reads the camera and the
 * previewing flag only when it executes, stores the listener on the shared preview callback, and
 * registers that callback for one frame.
 */
package app.camera.preview;

import android.hardware.Camera;
import android.util.Log;

public class PreviewRequestTask implements Runnable {
    final public CameraController owner;
    final public FrameListener callback;

    public PreviewRequestTask(CameraController owner, FrameListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!owner.opened) {
            Log.d("d", "Camera is closed, not requesting preview");
            return;
        }
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                Camera camera = owner.preview.camera;
                // Deliver a single preview frame to the listener while previewing
                if (camera != null && owner.preview.previewing) {
                    // A later request overwrites this field, replacing the listener of any earlier
                    // request.
                    owner.preview.previewCallback.frameListener = callback;
                    camera.setOneShotPreviewCallback(owner.preview.previewCallback);
                }
            }
        });
    }
}

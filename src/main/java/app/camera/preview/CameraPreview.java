/*
 * Holds a camera and its preview flag; setPreviewing starts or stops the preview, and on a stop
 * clears the frame listener so no later frame reaches it.
 */
package app.camera.preview;

import android.hardware.Camera;

/** An open camera and whether its preview runs; frames are asked for through previewCallback. */
public class CameraPreview {
    public Camera camera;
    public boolean previewing;
    public final FrameCallback previewCallback = new FrameCallback();

    /** Starts or stops the preview; without a camera, or when it is already so, nothing changes. */
    public void setPreviewing(boolean enabled) {
        if (camera == null || previewing == enabled) {
            return;
        }
        if (enabled) {
            camera.startPreview();
        } else {
            camera.stopPreview();
            previewCallback.frameListener = null;
        }
        // The flag changes only after the camera call returns, so if startPreview throws,
        // previewing stays false.
        previewing = enabled;
    }
}

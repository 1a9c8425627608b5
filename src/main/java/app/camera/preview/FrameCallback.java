/*
 * Forwards each non-null preview frame to frameListener, read once into a local so a listener
 * cleared during the call is not used while null.
 */
package app.camera.preview;

import android.hardware.Camera;

/** The camera's preview callback: hands each frame it gets to the current frame listener. */
public class FrameCallback implements Camera.PreviewCallback {
    public FrameListener frameListener;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FrameListener listener = frameListener;
        if (listener != null && data != null) {
            listener.onFrame(data);
        }
    }
}

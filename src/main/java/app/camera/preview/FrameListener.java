/*
 * One callback, handed each preview frame's bytes by FrameCallback.
 */
package app.camera.preview;

/** Hears one preview frame, as the camera delivered it (NV21 bytes by default). */
public interface FrameListener {
    void onFrame(byte[] data);
}

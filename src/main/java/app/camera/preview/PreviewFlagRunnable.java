/*
 * Runnable that, when run, sets the owner's preview previewing flag to the value fixed at
 * construction.
 */
package app.camera.preview;

public class PreviewFlagRunnable implements Runnable {

    final public CameraController owner;
    final public boolean enabled;

    public PreviewFlagRunnable(CameraController owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run(){
        owner.preview.setPreviewing(enabled);
    }
}

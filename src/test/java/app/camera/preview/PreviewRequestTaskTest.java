/*
 * Checks that PreviewRequestTask attaches a FrameListener to the camera only when the
 * CameraController is both open and previewing. Each task run posts its work to the main looper,
 * so idleMainLooper must run before the camera's preview callback is fired through its Robolectric
 * shadow. The received field holds the last frame delivered and stays null until a frame gets
 * through.
 */
package app.camera.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreviewRequestTaskTest {
    byte[] received;

    @Test
    public void aFrameComesOnlyFromAnOpenPreviewingCamera() {
        CameraController controller = new CameraController(new Handler(Looper.getMainLooper()));
        FrameListener listener = new FrameListener() {
            @Override
            public void onFrame(byte[] data) {
                received = data;
            }
        };
        byte[] frame = {1, 2, 3};

        // Closed: nothing is asked of the camera.
        new PreviewRequestTask(controller, listener).run();
        ShadowLooper.idleMainLooper();
        // With the camera closed, the preview callback never gets a listener.
        assertNull(controller.preview.previewCallback.frameListener);

        // Open but not previewing: still nothing.
        controller.open();
        new PreviewRequestTask(controller, listener).run();
        ShadowLooper.idleMainLooper();
        shadowOf(controller.preview.camera).invokePreviewCallback(frame);
        assertNull(received);

        // Previewing: the next frame reaches the listener.
        new PreviewFlagRunnable(controller, true).run();
        new PreviewRequestTask(controller, listener).run();
        ShadowLooper.idleMainLooper();
        shadowOf(controller.preview.camera).invokePreviewCallback(frame);
        assertArrayEquals(frame, received);
        // Releases the camera opened above.
        controller.close();
    }
}

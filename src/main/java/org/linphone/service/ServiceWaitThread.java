/*
 * A polling thread: run checks LinphoneService.isReady every 30 ms and, once it is true, posts
 * onServiceReady to the main looper. An interrupt ends the wait without telling the listener.
 */
package org.linphone.service;

import android.os.Handler;
import android.os.Looper;

/** Waits in the background until LinphoneService is ready, then tells the listener on the main thread. */
public class ServiceWaitThread extends Thread {
    public final ServiceWaitThreadListener listener;

    public ServiceWaitThread(ServiceWaitThreadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!LinphoneService.isReady()) {
            try {
                sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null listener is allowed; the posted task then does nothing.
                if (listener != null) {
                    listener.onServiceReady();
                }
            }
        });
    }
}

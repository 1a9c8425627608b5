/*
 * Runs a ReadyCallback once the Linphone service is ready and then sets the user online. If the
 * service is already up this happens at once; otherwise it happens after starting the service and
 * a wait thread that reports back through onServiceReady.
 */
package app.ralrivio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.linphone.LinphoneManager;
import org.linphone.service.LinphoneService;
import org.linphone.service.ServiceWaitThread;
import org.linphone.service.ServiceWaitThreadListener;

public class ServiceStarter implements ServiceWaitThreadListener {
    /**
     * Kept so the wait thread's callback can reach it later; each call to startWhenReady replaces
     * it.
     */
    public ReadyCallback listener;

    public void startWhenReady(Context context, ReadyCallback listener) {
        this.listener = listener;
        if (LinphoneService.isReady()) {
            if (this.listener != null) {
                this.listener.onReady();
            }
            LinphoneManager.getInstance().changeStatusToOnline();
        }
        else {
            try {
                context.startService(new Intent().setClass(context, LinphoneService.class));

                ServiceWaitThread thread = new ServiceWaitThread(this);
                thread.start();
            }
            catch (IllegalStateException ise) {
                Log.e("Linphone", "Exception raised while starting service: " + ise);
            }
        }
    }

    @Override
    public void onServiceReady() {
        if (listener != null) {
            listener.onReady();
        }
        LinphoneManager.getInstance().changeStatusToOnline();
    }

    public interface ReadyCallback {

        void onReady();

    }
}

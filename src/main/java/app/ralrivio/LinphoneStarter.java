/*
 * Runnable that builds the Linphone context on the application context, then starts it through the
 * singleton, passing withoutStart on unchanged.
 */
package app.ralrivio;

import android.content.Context;

import org.linphone.LinphoneContext;

public class LinphoneStarter implements Runnable {
    public final Context context;
    public final boolean withoutStart;

    public LinphoneStarter(Context context, boolean withoutStart) {
        this.context = context;
        this.withoutStart = withoutStart;
    }

    @Override
    public void run() {
        new LinphoneContext(context.getApplicationContext());
        LinphoneContext.instance().start(withoutStart);
    }
}

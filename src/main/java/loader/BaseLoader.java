/*
 * Extends androidx's AsyncTaskLoader with three things. It adds public started and reset flags
 * that subclasses such as AsyncLoader keep current. It adds a result listener that starts as a
 * LoaderRegistry.Entry. It adds a content observer whose changes feed the loader's own reload
 * logic.
 */
package loader;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import manager.LoaderRegistry;

/**
 * Minified name of the loader base the app's loaders extend, over androidx's loader: the started
 * and reset flags, the listener a result is handed to (which passes it on to the LoaderManager),
 * and the observer that reloads on a content change.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {
    public interface CompleteListener<D> {
    }

    /** Reloads the loader when the observed content changes. */
    public class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes this app makes itself also lead to a reload.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // androidx's onContentChanged forces a load while the loader is started; otherwise it
            // only marks the content as changed for the next start.
            onContentChanged();
        }
    }

    public boolean isStarted;
    /**
     * A new loader counts as reset until AsyncLoader.onStartLoading clears the flag.
     */
    public boolean isReset = true;
    public CompleteListener<D> listener = new LoaderRegistry.Entry<D>();

    public BaseLoader(Context context) {
        super(context);
    }

    /** Hands a result to the LoaderManager (the androidx delivery). */
    public void deliverToManager(D data) {
        // Calling super skips any deliverResult override in subclasses, so the data reaches the
        // manager through androidx's own delivery.
        super.deliverResult(data);
    }
}

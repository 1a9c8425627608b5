/*
 * Mirrors the loader lifecycle into BaseLoader's isStarted and isReset flags. Every start forces a
 * fresh load, and every stop cancels one that is running.
 */
package loader;

import android.content.Context;

/**
 * Minified name of the background loader: it loads when started (again after a content change)
 * and keeps BaseLoader's flags in step with the loader's state.
 */
public abstract class AsyncLoader<D> extends BaseLoader<D> {
    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        isStarted = true;
        isReset = false;
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        isStarted = false;
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // A reset runs the stop path first, so any running load is cancelled before the reset flag
        // goes up.
        onStopLoading();
        isReset = true;
    }
}

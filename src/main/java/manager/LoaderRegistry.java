/*
 * An Entry is the listener every BaseLoader starts with; it sends a finished result back through
 * BaseLoader.deliverToManager.
 */
package manager;

import loader.BaseLoader;

/** Minified name of the loader manager's side: an Entry takes a loader's result on to the LoaderManager. */
public class LoaderRegistry {
    public static class Entry<D> implements BaseLoader.CompleteListener<D> {
        public void onResult(BaseLoader<D> loader, D data) {
            loader.deliverToManager(data);
        }
    }
}

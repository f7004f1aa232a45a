/*
 * Forwards dump to the wrapped LoaderManager, keeping the prefix and writer and passing null for
 * the file descriptor and arguments.
 */
package lifecycle.dump;

import androidx.loader.app.LoaderManager;

import java.io.PrintWriter;

/** Dumps the loaders of a LoaderManager (androidx LoaderManagerImpl). */
final class LifecycleDumperImpl extends LifecycleDumper {
    private final LoaderManager loaderManager;

    LifecycleDumperImpl(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    @Override
    @Deprecated
    public void dump(String prefix, PrintWriter writer) {
        loaderManager.dump(prefix, null, writer, null);
    }
}

/*
 * Holds running and loading flags whose setters synchronize on one static lock shared by every
 * Loader instance.
 */
package app.loader;

/** A background loader; lock guards its state. */
public final class Loader {
    public static final Object lock = new Object();
    public boolean running;
    public boolean loading;

    public final void setRunning(boolean running) {
        synchronized (lock) {
            this.running = running;
        }
    }

    public final void setLoading(boolean loading) {
        synchronized (lock) {
            this.loading = loading;
        }
    }
}

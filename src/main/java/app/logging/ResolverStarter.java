/*
 * Posted once a type 7 device resolves. It starts the ListenerRegistry thread on first use, or
 * otherwise resets and refreshes it, holding the registry's monitor throughout.
 */
package app.logging;

public final class ResolverStarter implements Runnable {
    public static final ResolverStarter INSTANCE = new ResolverStarter();
    @Override
    public final void run() {
        synchronized (ListenerRegistry.getInstance()) {
            if (ListenerRegistry.getInstance().getState() == Thread.State.NEW)
                ListenerRegistry.getInstance().start();
            else {
                ListenerRegistry.getInstance().reset();
                ListenerRegistry.getInstance().refresh();
            }
        }
    }
}

/*
 * Runnable that does nothing, shared through one static instance.
 */
package app.tasks;

public final class NoOpTask implements Runnable {

    public static final NoOpTask EMPTY = new NoOpTask();

    @Override
    public final void run() { }
}

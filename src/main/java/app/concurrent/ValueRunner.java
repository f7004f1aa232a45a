/*
 * Contract for running a Producer and returning the value it yields.
 */
package app.concurrent;

public interface ValueRunner {
    public interface Producer<T> {
        public T produce();
    }

    public <T> T run(Producer<T> producer);
}

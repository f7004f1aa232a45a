/*
 * A reusable task: ObjectPool calls recycle on release and reset on reuse.
 */
package app.pool;

public interface PoolTask {
    void reset();

    void recycle();
}

/*
 * Makes new pool tasks when ObjectPool has none free to reuse.
 */
package app.pool;

public interface PoolTaskFactory {
    PoolTask create();
}

package app.pool;

import java.util.ArrayDeque;

/**
 * Keeps up to capacity released tasks for reuse; acquire makes a new one through the factory when
 * none is free. Worker threads release while the parser acquires, so both are synchronized.
 */
public final class ObjectPool {
    public final PoolTaskFactory factory;
    public final int capacity;
    public final ArrayDeque<PoolTask> free;

    public ObjectPool(PoolTaskFactory factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
        this.free = new ArrayDeque<>(capacity);
    }

    public synchronized PoolTask acquire() {
        PoolTask task = free.poll();
        if (task == null) {
            return factory.create();
        }
        task.reset();
        return task;
    }

    public synchronized void release(PoolTask task) {
        task.recycle();
        if (free.size() < capacity) {
            free.push(task);
        }
    }
}

// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util.pool;

import java.util.concurrent.ArrayBlockingQueue;

/** A bounded, thread-safe pool of spare objects. */
public class ObjectPool {
    private final ArrayBlockingQueue<Object> free;

    public ObjectPool(int capacity) { free = new ArrayBlockingQueue<>(capacity); }

    /** A pooled object, or null when the pool is empty. */
    public Object acquire() { return free.poll(); }

    /** Keeps the object unless the pool is full; false when it was not kept. */
    public boolean release(Object o) { return o != null && free.offer(o); }
}

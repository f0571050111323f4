// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

/** A lazy holder: create() runs once, on the first get(). */
public abstract class Singleton<T> {
    private volatile T instance;

    protected abstract T create();

    public final T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) instance = result = create();
            }
        }
        return result;
    }
}

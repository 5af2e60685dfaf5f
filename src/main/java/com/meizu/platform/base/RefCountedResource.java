/*
 * Tracks how many holders share one value: the first acquire stores it and calls onInit, and the
 * release that brings the count back to zero calls onDestroy, both while locked on the counter.
 */
package com.meizu.platform.base;

import com.stone.myapplication.interfaces.DebugLog2;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RefCountedResource<T> {
    protected T value;
    private AtomicInteger refCount = new AtomicInteger(0);
    protected String tag;

    public RefCountedResource(String tag) {
        this.tag = tag;
    }

    protected abstract void onInit();

    public final void acquire(T t) {
        synchronized (refCount) {
            // Later acquires only raise the count and ignore their argument.
            if (refCount.incrementAndGet() == 1) {
                DebugLog2.log(tag, "call onInit");
                this.value = t;
                onInit();
            }
        }
    }

    protected abstract void onDestroy();

    public final void release() {
        synchronized (refCount) {
            if (refCount.decrementAndGet() == 0) {
                DebugLog2.log(tag, "call onDestroy");
                onDestroy();
            }
        }
    }
}

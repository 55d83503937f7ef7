/*
 * Hands out RecyclablePool instances built from one Recyclable class and capacity: one pool for
 * callers judged to be the main thread, and one pool shared by every other thread. getPool tests
 * the calling thread and returns the matching pool, creating that pool on its first request.
 */
package com.tencent.rmonitor.looper.meta;

import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.tencent.bugly.common.utils.RecyclablePool;

import unnamed.OK0;

@Keep
class PoolProvider {

    private volatile RecyclablePool mainThreadPool = null;
    private volatile RecyclablePool otherThreadPool = null;

    private final Class<? extends RecyclablePool.Recyclable> clz;

    private final int capacity;

    public PoolProvider(Class<? extends RecyclablePool.Recyclable> clz, int capacity) {
        this.clz = clz;
        this.capacity = capacity;
    }

    private RecyclablePool getMainThreadPool() {
        if (mainThreadPool == null) {
            mainThreadPool = new RecyclablePool(clz, capacity);
        }
        return mainThreadPool;
    }

    private RecyclablePool getOtherThreadPool() {
        if (otherThreadPool == null) {
            otherThreadPool = new RecyclablePool(clz, capacity);
        }
        return otherThreadPool;
    }

    private boolean isMonitoredThreadMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        Thread currentThread = Thread.currentThread();
        if (currentThread == mainThread) {
            return true;
        }
        // The caller also counts as main when it is the thread reached through OK0.a from the main
        // thread.
        return OK0.a(mainThread).getThread() == currentThread;
    }

    @NonNull
    public RecyclablePool getPool() {
        if (isMonitoredThreadMainThread()) {
            return getMainThreadPool();
        }
        return getOtherThreadPool();
    }
}

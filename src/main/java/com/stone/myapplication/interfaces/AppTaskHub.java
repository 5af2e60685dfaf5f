/*
 * Singleton pairing a single-thread executor with an AtomicInteger counter. submit increments the
 * counter before queuing. Each task is expected to call onTaskEnd, which decrements it and logs
 * the count through DebugLog2.
 */
package com.stone.myapplication.interfaces;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs submitted tasks off the caller's thread, one at a time in submission order, and counts the
 * tasks that have not yet reported their end.
 */
public class AppTaskHub {
    private static final AppTaskHub INSTANCE = new AppTaskHub();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();
    private Context context;

    public static AppTaskHub getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context of the first caller. */
    public synchronized void init(Context context) {
        if (this.context == null) {
            // Stores the application context rather than the caller's own; once set, later init
            // calls leave it unchanged.
            this.context = context.getApplicationContext();
        }
    }

    public void submit(Runnable task) {
        // Incremented before execute, so the count also covers queued tasks, e.g. three submits
        // with one finished log running 2.
        running.incrementAndGet();
        executor.execute(task);
    }

    public void onTaskEnd() {
        // The count falls only when a task calls this; a task that never calls it stays counted.
        DebugLog2.log("AppTaskHub", "task end, running " + running.decrementAndGet());
    }
}

/*
 * A single thread that is never shut down; because tasks are serialized, state touched only by
 * tasks on it needs no locking among them.
 */
package com.miui.zeus.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor; it runs one task at a time, in order.
 */
public final class ThreadPool {

    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ThreadPool() {
    }
}

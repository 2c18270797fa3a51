package com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors whose threads carry a recognisable name. The threads are daemons, so an executor that
 * was not shut down does not keep the JVM alive.
 */
public class ExecutorFactory {

    /**
     * One thread, named {@code name}: tasks run one at a time, in the order they are submitted.
     */
    public static ExecutorService create(String name) {
        // Every thread gets the same name, including any thread created to replace one that ended.
        return Executors.newSingleThreadExecutor(threadFactory(n -> name));
    }

    /**
     * Threads as needed, each named by {@code pattern} with a running number, e.g. "Pool-%s" gives
     * "Pool-1", "Pool-2".
     */
    public static ExecutorService newNamedExecutor(String pattern) {
        // Cached threads end when idle, and new ones take the next number, so a name is not
        // reused.
        return Executors.newCachedThreadPool(threadFactory(n -> String.format(pattern, n)));
    }

    private static ThreadFactory threadFactory(java.util.function.IntFunction<String> namer) {
        // Each factory call has its own counter, so every executor numbers its threads from 1.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, namer.apply(counter.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
        };
    }
}

/*
 * Lazily creates and caches one cached thread pool per integer kind, so all callers asking for the
 * same kind share its threads for the life of the process.
 */
package net.talveren.asdk.core.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One background executor per task kind (1: HTTP requests, 2: response processing), each on
 * daemon worker threads.
 */
public final class TaskExecutorFactory {
    private static final Map<Integer, Executor> sExecutors = new HashMap<Integer, Executor>();

    private TaskExecutorFactory() {
    }

    /**
     * Synchronized so that two first calls for the same kind can't both create a pool. Any int
     * kind works; for example, kind 1 gets threads all named "task-1".
     */
    public static synchronized Executor getTaskExecutor(int kind) {
        Executor executor = sExecutors.get(kind);
        if (executor == null) {
            final String name = "task-" + kind;
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, name);
                    // Daemon threads don't keep the JVM alive when they are the only ones left.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            sExecutors.put(kind, executor);
        }
        return executor;
    }
}

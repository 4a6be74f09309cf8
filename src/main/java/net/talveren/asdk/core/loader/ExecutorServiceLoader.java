/*
 * Runs each load on a shared thread pool, posts the outcome back to the main thread, caches it,
 * and delivers it while the loader is started. A generation counter ties each background run to
 * the load that started it, so forceLoad or reset make older runs' outcomes vanish silently.
 * onStartLoading reuses the cached outcome instead of loading again.
 */
package net.talveren.asdk.core.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Loader that runs {@link #loadInBackground()} on an ExecutorService and delivers the outcome
 * on the main thread. Subclasses report failures inside the ResultOrException instead of
 * throwing.
 */
public abstract class ExecutorServiceLoader<T> extends Loader<ResultOrException<T, Exception>> {

    /**
     * Shared by every loader of every subclass; threads are created on demand and reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ResultOrException<T, Exception> result;

    /**
     * Incremented by every load and by reset, so that an outdated background run delivers
     * nothing.
     */
    private int generation;

    protected ExecutorServiceLoader(Context context) {
        super(context);
    }

    /**
     * Runs on a worker thread.
     */
    protected abstract ResultOrException<T, Exception> loadInBackground();

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        // Trace: the first load takes generation 1. A forceLoad before it finishes raises it to 2,
        // so when run 1 posts back, 1 != 2 and its data is dropped.
        final int myGeneration = ++generation;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ResultOrException<T, Exception> data = loadInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myGeneration != generation) {
                            return;
                        }
                        result = data;
                        // A result that arrives while the loader is stopped is still cached, and
                        // onStartLoading delivers it on the next start.
                        if (isStarted()) {
                            deliverResult(data);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onReset() {
        generation++;
        // Clearing the cache makes the next start run a fresh load.
        result = null;
    }
}

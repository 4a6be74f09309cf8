/*
 * Process-wide singleton that holds the purchase history texts. initialize starts a background
 * fetch through ProductList.retryOnWorker. Each attempt sends a GET for the resource JSON, copies
 * every name and value into mResources, and on success sets mReady and tells the listeners.
 * mDownloading and mReady, both guarded by the instance lock, allow at most one fetch at a time
 * and none after a success. Readers either check isReady or register a listener, and getString
 * falls back to an empty string.
 */
package net.talveren.asdk.billing;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts of the purchase history page (title and column names), downloaded once from the
 * payment server's resource list (a JSON object of name to text).
 */
public class BillingResource {
    private static final String TAG = BillingResource.class.getSimpleName();

    public interface ResourceDownloadListener {
        /** Called on the download's worker thread. */
        void onComplete();
    }

    private static final BillingResource sInstance = new BillingResource();

    /**
     * A concurrent map, because the worker thread writes to it while UI code reads through
     * getString.
     */
    private final Map<String, String> mResources = new ConcurrentHashMap<String, String>();
    /**
     * Copy-on-write, so listeners can be added or removed while the worker iterates over them.
     */
    private final List<ResourceDownloadListener> mListeners =
            new CopyOnWriteArrayList<ResourceDownloadListener>();
    /**
     * Volatile, so isReady on another thread sees the worker's write without taking the lock.
     */
    private volatile boolean mReady = false;
    /**
     * Guarded by this; it is true from the start of a download until the retry loop ends.
     */
    private boolean mDownloading = false;

    private BillingResource() {
    }

    static BillingResource getInstance() {
        return sInstance;
    }

    /**
     * Starts the download on a worker thread (retried every few seconds until it succeeds) unless
     * the resources are there or on their way.
     */
    static void initialize() {
        sInstance.download();
    }

    private void download() {
        synchronized (this) {
            // The check and the set happen under one lock, so two concurrent calls start only one
            // worker.
            if (mReady || mDownloading) {
                return;
            }
            mDownloading = true;
        }
        ProductList.retryOnWorker(new ProductList.Request() {
            public boolean request() {
                return BillingResource.this.request();
            }
        }, new Runnable() {
            // Runs on the worker once the loop stops, whether by success or by interrupt, so a
            // later initialize can start a new download if the resources are still not ready.
            public void run() {
                synchronized (BillingResource.this) {
                    mDownloading = false;
                }
            }
        });
    }

    private boolean request() {
        // A one-element array lets the callback store a result that this method reads right after
        // http returns, so the callback must have run by then.
        final boolean[] success = {false};
        // 0: GET
        new JsonClient().http(BillingUrl.getWalletResourceUrl(), 0, null, true, new OnResponseCallback<String>() {
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator<String> names = json.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        // A name seen again overwrites its text. A JSONException part way through
                        // leaves the names read so far stored, but the attempt counts as failed.
                        mResources.put(name, json.getString(name));
                    }
                    success[0] = true;
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }

            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                GLog.w(TAG, "resource request failed: " + statusCode);
            }
        });
        if (success[0]) {
            synchronized (this) {
                // mReady is set under the lock before the listeners run, so a listener added after
                // this point is called directly instead of being queued.
                mReady = true;
            }
            // Listeners run on the worker thread and stay registered after they are told.
            for (ResourceDownloadListener listener : mListeners) {
                listener.onComplete();
            }
        }
        return success[0];
    }

    boolean isReady() {
        return mReady;
    }

    /** The named text, or "" when the resources lack it. */
    String getString(String name) {
        String value = mResources.get(name);
        // Until a download succeeds, every name reads as an empty string.
        return value == null ? "" : value;
    }

    /**
     * A listener added once the download has ended (e.g. between isReady and this call) is called
     * at once.
     */
    void addResourceDownloadListener(ResourceDownloadListener listener) {
        // The check and the add share the lock used when request sets mReady, so each listener is
        // either in the list the worker iterates or called directly, never missed.
        synchronized (this) {
            if (!mReady) {
                mListeners.add(listener);
                return;
            }
        }
        // Called outside the lock, on the caller's own thread.
        listener.onComplete();
    }

    void removeResourceDownloadListener(ResourceDownloadListener listener) {
        mListeners.remove(listener);
    }
}

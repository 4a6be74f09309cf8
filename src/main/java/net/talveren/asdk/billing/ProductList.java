/*
 * Static cache of product names keyed by product id, filled from the payment server in the
 * background. requestUntilSuccess runs one retry loop at a time, guarded by sRequesting. Each
 * attempt sends a GET for the list, puts every id and name pair into sNames, then notifies the
 * listeners on the worker thread. retryOnWorker is the shared retry helper, also used by
 * BillingResource. getName can read the cache at any time and returns null for unknown ids.
 */
package net.talveren.asdk.billing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product names by product id, from the payment server's product list
 * ({"products": [{"product_id": ..., "name": ...}, ...]}).
 */
public class ProductList {
    private static final String TAG = ProductList.class.getSimpleName();
    /**
     * Pause between failed attempts, in milliseconds.
     */
    private static final long RETRY_INTERVAL_MS = 5000;

    public interface UpdateListener {
        /** Called on the list's worker thread after the names were updated. */
        void onUpdate();
    }

    /**
     * Concurrent, because the worker writes while other threads read through getName. Entries are
     * only added or overwritten, never removed.
     */
    private static final Map<String, String> sNames = new ConcurrentHashMap<String, String>();
    private static final List<UpdateListener> sListeners = new CopyOnWriteArrayList<UpdateListener>();
    /**
     * Guarded by the ProductList class lock; it stays true while a retry loop is running.
     */
    private static boolean sRequesting = false;

    /**
     * Fetches the list on a worker thread, again every few seconds until a request succeeds. Does
     * nothing while such a fetch is under way.
     */
    static void requestUntilSuccess() {
        synchronized (ProductList.class) {
            if (sRequesting) {
                return;
            }
            sRequesting = true;
        }
        retryOnWorker(new ProductList.Request() {
            public boolean request() {
                return ProductList.request();
            }
        }, new Runnable() {
            public void run() {
                synchronized (ProductList.class) {
                    sRequesting = false;
                }
            }
        });
    }

    /** One synchronous attempt; true when it succeeded. */
    interface Request {
        boolean request();
    }

    /**
     * Runs the request on a daemon worker thread, again every few seconds until it returns true
     * (or the thread is interrupted), then runs finished on that thread.
     */
    static void retryOnWorker(final Request request, final Runnable finished) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // There is no limit on attempts; the first request that returns true ends the
                // loop.
                while (!request.request()) {
                    try {
                        Thread.sleep(RETRY_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop without a success, but finished still runs,
                        // so the caller's in-progress flag is reset.
                        break;
                    }
                }
                finished.run();
            }
        });
        // A daemon thread, so the loop does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /** One synchronous request; true when the list was read and the listeners told. */
    private static boolean request() {
        final boolean[] success = {false};
        // 0: GET
        new JsonClient().http(BillingUrl.getProductListUrl(), 0, null, true, new OnResponseCallback<String>() {
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    // Example: {"products":[{"product_id":"p1","name":"Gold"}]} stores p1 with the
                    // name Gold.
                    JSONArray products = new JSONObject(response).getJSONArray("products");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        // A product that lacks either field throws here, so the products before it
                        // stay stored but the attempt fails and is retried.
                        sNames.put(product.getString("product_id"), product.getString("name"));
                    }
                    success[0] = true;
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }

            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                GLog.w(TAG, "product list request failed: " + statusCode);
            }
        });
        // Listeners are told only on success, and on the worker thread.
        if (success[0]) {
            for (UpdateListener listener : sListeners) {
                listener.onUpdate();
            }
        }
        return success[0];
    }

    /** The product's name, or null while it is not known. */
    static String getName(String productId) {
        return sNames.get(productId);
    }

    static void addListener(UpdateListener listener) {
        sListeners.add(listener);
    }

    static void removeListener(UpdateListener listener) {
        sListeners.remove(listener);
    }
}

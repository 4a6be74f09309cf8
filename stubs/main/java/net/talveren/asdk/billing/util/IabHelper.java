// Stand-in for the store's in-app billing helper (net.talveren.asdk.billing.util): no store is reached; purchases are unpaid unless a test sets one.
package net.talveren.asdk.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app billing helper's API over a store kept in memory. Setup succeeds; the inventory holds
 * only the purchases a test put there ({@link #addPurchase}) or paid for ({@link #payNextPurchase});
 * a purchase flow answers the helper's "user cancelled" result (-1005) unless a test set the next
 * one to be paid or to fail; consuming removes the purchase from the store. Results arrive on the
 * main thread, as with the real helper, and none after {@link #dispose()}.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** Purchases the store holds (paid, not consumed), by product id. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    /** Order id of the next purchase flow when a test set it to be paid. */
    private static String sNextOrderId;
    /** Response of the next purchase flow when a test set it to fail. */
    private static Integer sNextError;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;
    private int mRequestCode;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
    }

    /** Test hook: the store holds this purchase, as if it had been paid earlier and not consumed. */
    public static synchronized void addPurchase(Purchase purchase) {
        sOwned.put(purchase.getSku(), purchase);
    }

    /** Test hook: the next purchase flow is paid, as the given order. */
    public static synchronized void payNextPurchase(String orderId) {
        sNextOrderId = orderId;
        sNextError = null;
    }

    /** Test hook: the next purchase flow fails with the given store response. */
    public static synchronized void failNextPurchase(int response) {
        sNextError = response;
        sNextOrderId = null;
    }

    /** Test hook: the store forgets its purchases and any prepared answer. */
    public static synchronized void reset() {
        sOwned.clear();
        sNextOrderId = null;
        sNextError = null;
    }

    /**
     * Setup always succeeds here without reaching any store, so the failure path of a real billing
     * setup is never taken in this stub.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mDisposed = true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : sOwned.values()) {
                inventory.addPurchase(purchase);
            }
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * No store screen is started in this stub. The answer is decided at once from the prepared
     * order or error and then posted. act is used only for its package name, and the signature is
     * left empty. A real helper gets the outcome only after the store's purchase activity returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (sNextOrderId != null) {
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", sNextOrderId)
                            .put("packageName", act.getPackageName())
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", extraData)
                            .put("purchaseToken", "token-" + sNextOrderId);
                    purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                sOwned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } else if (sNextError != null) {
                result = new IabResult(sNextError, "Purchase failed.");
            } else {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            }
            sNextOrderId = null;
            sNextError = null;
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    /**
     * True for the purchase flow's request code: the stand-in has already answered that flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored in this stub, which has already answered the flow; a
        // real helper reads the store's result from them.
        return requestCode == mRequestCode;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult result;
        synchronized (IabHelper.class) {
            Purchase owned = sOwned.get(purchase.getSku());
            if (owned != null && owned.getToken().equals(purchase.getToken())) {
                sOwned.remove(purchase.getSku());
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Error consuming sku " + purchase.getSku());
            }
        }
        final IabResult finalResult = result;
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, finalResult);
            }
        });
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }
}

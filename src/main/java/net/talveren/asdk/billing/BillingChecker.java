/*
 * Checks whether a product ID, or the SKU of a purchase, appears in a fixed, unmodifiable list of
 * coin product IDs, using a linear scan with exact string comparison.
 */
package net.talveren.asdk.billing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;

public class BillingChecker {

    private static final String TAG = BillingChecker.class.getSimpleName();

    /**
     * Wrapped as unmodifiable, so callers can read this public list but cannot change it.
     */
    public static final List<String> GREE_COIN_PRODUCT_IDS =
            Collections.unmodifiableList(Arrays.asList("jp.talveren.greeapp.item.coin100"
                    , "jp.talveren.greeapp.item.coin300"
                    , "jp.talveren.greeapp.item.coin500"
                    , "jp.talveren.greeapp.item.coin1000"
                    , "jp.talveren.greeapp.item.coin2000"
                    , "jp.talveren.greeapp.item.coin3000"
                    , "jp.talveren.greeapp.item.coin5000"
                    , "jp.talveren.greeapp.item.coin10000"

                    , "jp.talveren.greeapp.item.coin100.1"
                    , "jp.talveren.greeapp.item.coin300.1"
                    , "jp.talveren.greeapp.item.coin500.1"
                    , "jp.talveren.greeapp.item.coin8000"
            ));

    public static boolean isGreeCoinProductId(String productId) {

        GLog.d(TAG, "[isGreeCoinProductId] product ID : " + productId);

        for (int i = 0; i < GREE_COIN_PRODUCT_IDS.size(); i++) {
            // equals is called on the list entry, so a null productId returns false instead of
            // throwing.
            if (GREE_COIN_PRODUCT_IDS.get(i).equals(productId)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isGreeCoinPurchase(Purchase purchase) {
        // purchase is dereferenced directly, so it must not be null.
        String productId = purchase.getSku();
        GLog.d(TAG, "[isGreeCoinPurchase] product ID : " + productId);
        return isGreeCoinProductId(productId);
    }
}

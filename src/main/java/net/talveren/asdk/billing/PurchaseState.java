package net.talveren.asdk.billing;

/**
 * The store's purchase states; the ordinal is the store's purchaseState value.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    /**
     * Unknown values count as CANCELED.
     */
    public static PurchaseState valueOf(int index) {
        PurchaseState[] values = values();
        if (index < 0 || index >= values.length) {
            return CANCELED;
        }
        return values[index];
    }
}

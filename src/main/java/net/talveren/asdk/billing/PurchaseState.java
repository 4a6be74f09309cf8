/*
 * Maps the store's integer purchase state to an enum by position, so the declaration order must
 * match the store's numbering.
 */
package net.talveren.asdk.billing;

/**
 * The store's purchase states; the ordinal is the store's purchaseState value.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    public static PurchaseState valueOf(int index) {
        return values()[index];
    }
}

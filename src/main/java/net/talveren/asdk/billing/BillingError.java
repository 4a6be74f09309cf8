/*
 * Negative billing error codes; CallerInfo shows one in parentheses in its error dialog.
 */
package net.talveren.asdk.billing;

public class BillingError {
    public static final int BILLING_ERROR_BASE = -100;
    public static final int BILLING_ERROR_CALLER_INFO = -101;
    public static final int BILLING_ERROR_TRANSACTION_LOCK = -102;
}

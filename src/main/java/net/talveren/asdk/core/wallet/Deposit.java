/*
 * Starts PurchaseActivity with the signed-in user's id, the app id and an SDK version string, in
 * one of two modes: as the coin shop, or in a check-only mode that resends uncommitted orders. In
 * the check-only mode, a one-shot receiver on the application context waits for the activity's
 * ACTION_SEND broadcast of the order state. It maps that state to a single ResendingOrderListener
 * call. The receiver is registered before the activity starts, so the broadcast cannot arrive
 * before anyone is listening.
 */
package net.talveren.asdk.core.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.core.RR;

/**
 * Coin deposit: the coin shop popup (PurchaseActivity) and the resending of uncommitted orders.
 */
public final class Deposit {
    /**
     * The MIME type that the result broadcast carries; the receiver's filter matches only
     * ACTION_SEND intents of this type.
     */
    private static final String TYPE_CHECK_UNCOMMITTED_ORDER = "GREEApp/CheckUncommittedOrder";
    private static final String EXTRA_UNCOMMITTED_ORDER_STATE = "uncommitted_order_state";

    private Deposit() {
    }

    /** What the resending of uncommitted orders ended in. Called on the main thread. */
    public interface ResendingOrderListener {
        void onNotFound();

        void onCompleted();

        void onCancelled();

        void onFailed();
    }

    /** Opens the coin shop popup for the signed-in user. */
    public static void launchDepositPopup(Context context, String appId) {
        launchDepositPopup(context, appId, 0);
    }

    /**
     * Opens the coin shop popup for the signed-in user; a positive consumeCoin is the amount the
     * user is short of.
     */
    public static void launchDepositPopup(Context context, String appId, long consumeCoin) {
        context.startActivity(createIntent(context, appId).putExtra("consume_coin", consumeCoin));
    }

    /**
     * Resends the signed-in user's uncommitted orders (PurchaseActivity in check-only mode) and
     * reports the state it broadcasts: 0 none found, 1 completed, 2 cancelled, 3 failed.
     */
    public static void showResendingOrderDialog(Context context, String appId,
            final ResendingOrderListener listener) {
        // The application context outlives the calling activity, so the receiver stays registered
        // even if that activity finishes before the state arrives.
        final Context application = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Unregisters on the first broadcast, so each call reports exactly one outcome and
                // later broadcasts do not reach this listener.
                application.unregisterReceiver(this);
                // A missing extra reads as 3 and, like any value other than 0, 1 or 2, ends in
                // onFailed.
                switch (intent.getIntExtra(EXTRA_UNCOMMITTED_ORDER_STATE, 3)) {
                    case 0:
                        listener.onNotFound();
                        break;
                    case 1:
                        listener.onCompleted();
                        break;
                    case 2:
                        listener.onCancelled();
                        break;
                    default:
                        listener.onFailed();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType(TYPE_CHECK_UNCOMMITTED_ORDER);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The type constant has the type/subtype form, so the checked exception is only
            // rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
        // Registered without a Handler, so onReceive, and with it every listener call, runs on the
        // main thread.
        application.registerReceiver(receiver, filter);
        context.startActivity(createIntent(context, appId).putExtra("check_uncommitted_order_only", true));
    }

    /**
     * Builds the extras that both modes share; the callers then add the mode-specific extra.
     */
    private static Intent createIntent(Context context, String appId) {
        return new Intent(context, PurchaseActivity.class)
                .putExtra("user_id", GreePlatform.getLocalUserId())
                .putExtra("app_id", appId)
                .putExtra("sdk_version", context.getString(RR.string("gree_billing_target_sdk_version")));
    }
}

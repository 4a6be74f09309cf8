/*
 * Shows the purchase history dialog, whether launched from inside the billing code through
 * launch() or from an outside caller. setup validates outside callers by SDK version and caller
 * info, reads an optional order id, and registers for product list updates. start shows the dialog
 * at once when billing resources are ready, or behind a progress dialog until their download
 * completes. Dismissing the history dialog finishes the activity. Product list updates fill
 * missing product names in PurchaseDatabase and reload the page.
 */
package net.talveren.asdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.ProgressDialog;

public class PurchaseHistoryActivity extends AbstractAuthorizeActivity implements ProductList.UpdateListener {
    private static final String TAG = "PurchaseHistoryActivity";
    private static final String KEY_IS_INSIDE_CALL = "isInsideCall";
    private static final String KEY_ORDER_ID = "orderId";
    private static final int PURCHASE_HISTORY_DIALOG_ID = 1;
    private ProgressDialog mProgressDialog;
    private PurchaseHistoryDialog mHistoryDialog;
    private String mOrderId;
    private BillingResource.ResourceDownloadListener mResourceListener;

    @Override
    protected boolean setup(String sdkVersion) {
        Intent intent = getIntent();
        boolean isInsideCall = intent.getBooleanExtra(KEY_IS_INSIDE_CALL, false);
        if (!isInsideCall) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                String inSDKVersion = extras.getString("sdk_version");
                // A missing or different sdk_version extra shows a toast, logs the message and
                // finishes the activity.
                if (inSDKVersion == null || !inSDKVersion.equals(sdkVersion)) {
                    String messageTemplate = "The version of this GREE Platform SDK is wrong. Please use the correct version : %s.";
                    String message = String.format(messageTemplate, sdkVersion);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    GLog.e(TAG, message);
                    finish();
                    return false;
                }
            }

            if (!CallerInfo.initialize(intent)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        return;
                    }
                };
                CallerInfo.showIntentError(this, listener);
                return false;
            }
        }
        if (intent.hasExtra(KEY_ORDER_ID)) {
            // The optional order id is handed to PurchaseHistoryDialog when the dialog is created.
            mOrderId = intent.getStringExtra(KEY_ORDER_ID);
        }

        ProductList.addListener(this);

        return true;
    }

    @Override
    protected void start() {
        if (BillingResource.getInstance().isReady()) {
            showDialog(PURCHASE_HISTORY_DIALOG_ID);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.init(null, null, true);
            mProgressDialog.show();

            BillingResource.getInstance().addResourceDownloadListener(
                    mResourceListener = new BillingResource.ResourceDownloadListener() {
                        @Override
                        public void onComplete() {
                            // The listener removes itself first, so it reacts to only one
                            // completion.
                            BillingResource.getInstance().removeResourceDownloadListener(this);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The history dialog opens only if the progress dialog is
                                        // still showing, so nothing opens when it was dismissed
                                        // during the download.
                                        if (mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                            showDialog(PURCHASE_HISTORY_DIALOG_ID);
                                        }
                                    } catch (Exception e) {
                                        GLog.printStackTrace(TAG, e);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProductList.removeListener(this);
        // Unregisters both listeners so neither calls back into a destroyed activity.
        BillingResource.getInstance().removeResourceDownloadListener(mResourceListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PURCHASE_HISTORY_DIALOG_ID builds a dialog; any other id returns whatever
        // mHistoryDialog already holds.
        switch (id) {
        case PURCHASE_HISTORY_DIALOG_ID:
            mHistoryDialog = new PurchaseHistoryDialog(this, mOrderId);
            mHistoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            break;
        }
        return mHistoryDialog;
    }

    static void launch(Context context) {
        launch(context, null);
    }

    static void launch(Context context, String orderID) {
        Bundle bundle = new Bundle();
        // The inside-call flag makes setup skip the outside-caller checks; the order id extra is
        // added only when non-null.
        bundle.putBoolean(KEY_IS_INSIDE_CALL, true);
        if (orderID != null) {
            bundle.putString(KEY_ORDER_ID, orderID);
        }

        context.startActivity(
                new Intent().setClass(context, PurchaseHistoryActivity.class)
                    .putExtras(bundle));
    }

    @Override
    public void onUpdate() {
        // Opens a short-lived database on the calling thread and closes it before touching the UI.
        // When the dialog has not been created yet, only the stored names are updated.
        PurchaseDatabase db = new PurchaseDatabase(this);
        db.updateProductNames();
        db.close();

        if (mHistoryDialog != null) {
            // called on async thread. So will refresh history page
            runOnUiThread(new Runnable() {
                public void run() {
                    mHistoryDialog.reloadHistoryPage();
                }
            });
        }
    }
}

/*
 * Runs an in-app billing purchase screen that first re-sends orders left uncommitted and then
 * offers a purchase dialog. start() sets up the IabHelper and queries inventory; purchases not
 * filtered out as coin purchases are re-sent first, then uncompleted rows from the local
 * PurchaseDatabase, each through UncommittedOrderResender. A successful purchase is stored in the
 * database on a background thread and committed through Commit, whose result is returned via
 * setResult and a reload broadcast. In check-only mode, set from the launching or new intent, the
 * activity shows no purchase dialog and reports its outcome as an integer state broadcast before
 * finishing.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Inventory;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Scheme;

import org.apache.http.HeaderIterator;

/**
 * Most outcomes end in an AlertDialog, and mDialog and mProgressDialog decide whether a finishing
 * step closes the activity or leaves a dialog open.
 */
public class PurchaseActivity extends AbstractAuthorizeActivity {
    private static final String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Id passed to showDialog and checked in onCreateDialog to build the PurchaseDialog.
     */
    private static final int PURCHASE_DIALOG_ID = 0;

    /**
     * Created in start() and set to null in onDestroy(), so async callbacks test it for null to
     * detect a destroyed activity.
     */
    protected IabHelper mHelper;

    /**
     * Stays null until the purchase dialog is first created; several paths finish directly only
     * while it is null and otherwise let its dismiss listener finish.
     */
    private PurchaseDialog mDialog;
    /**
     * Holds the progress dialog only while it is shown; dismissProgressDialog() nulls it, so a
     * null value also means that no operation still owns the screen.
     */
    private ProgressDialog mProgressDialog;

    /**
     * When true, the activity only re-sends uncommitted orders and reports via
     * sendBroadcastToDeposit, never opening the purchase dialog.
     */
    private boolean mNeedCheckOnly = false;

    /**
     * Returns true only when the caller intent is valid; a version mismatch or a bad intent leads
     * to finish() instead, and the caller should not go on to start().
     */
    @Override
    protected boolean setup(String version) {
        boolean result = false;
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Without extras the version check is skipped and validation falls to
        // CallerInfo.initialize.
        if (extras != null) {
            String sdkVersion = extras.getString("sdk_version");
            // A missing version is rejected the same way as a different one.
            if (sdkVersion == null || !sdkVersion.equals(version)){
                String errorMessage = "The version of this GREE Platform SDK is wrong. "
                        + "Please use the correct version : " + version + ".";
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                GLog.e(TAG, errorMessage);
                finish();
                return result;
            }
        }

        boolean isCorrectIntent = CallerInfo.initialize(i);
        if (!isCorrectIntent) {
            // finish() runs only when the user confirms the error dialog, so the activity stays
            // visible until then.
            CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            // Read from the launching intent here; onNewIntent overwrites it for later deliveries.
            mNeedCheckOnly =
                    getIntent().getBooleanExtra("check_uncommitted_order_only",
                            false);
            result = true;
        }
        return result;
    }

    /**
     * Billing setup is asynchronous, and mSetupFinishedListener continues the flow once it ends;
     * the product list request starts at the same time and does not wait for it.
     */
    @Override
    protected void start() {
        mHelper = new IabHelper(this);
        mHelper.startSetup(mSetupFinishedListener);

        ProductList.requestUntilSuccess();
    }

    /**
     * Re-delivered intents only trigger a new inventory check in check-only mode, which relies on
     * start() having already created mHelper.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mNeedCheckOnly =
                intent.getBooleanExtra("check_uncommitted_order_only", false);
        if (mNeedCheckOnly) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHelper is null if setup returned false before start() ran, so dispose is guarded.
        if (mHelper != null) {
            mHelper.dispose();
        }
        // Nulling marks the activity as destroyed for Commit callbacks that arrive later.
        mHelper = null;
    }

    /**
     * Runs after billing setup; on failure it shows the unsupported alert, which calls error() on
     * OK, and on success it runs the first inventory check.
     */
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener =
            new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        showBillingUnsupportedAlertDialog();
                    } else {
                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result,
                                    Inventory inv) {
                                GLog.d(TAG, "Query inventory finished.");

                                if (result.isFailure()) {
                                    GLog.d(TAG, "Failed to query inventory: " + result);
                                    error();
                                } else {
                                    GLog.d(TAG, "Query inventory was successful.");
                                    // Passing true also marks each removed coin purchase as such
                                    // in the database before the remaining ones are re-sent.
                                    List<Purchase> purchaseList =
                                            getLocalPaymentPurchaseList(inv.getAllPurchases(),
                                                    true);
                                    if (!purchaseList.isEmpty()) {
                                        resendUncommitedOrder(purchaseList,
                                                mResendListenerForGoogle);
                                    } else {
                                        // Store-side purchases take precedence; the local database
                                        // list is checked only when no store-side purchase is left
                                        // to re-send.
                                        purchaseList = getResendUncompletedPurchaseList();
                                        if (purchaseList != null && !purchaseList.isEmpty()) {
                                            resendUncommitedOrder(purchaseList,
                                                    mResendListenerForDB);
                                        } else {
                                            // Nothing to re-send: check-only mode reports state 0
                                            // and closes, otherwise the purchase dialog opens.
                                            if (mNeedCheckOnly) {
                                                sendBroadcastToDeposit(0);
                                                finish();
                                            } else {
                                                showDialog(PURCHASE_DIALOG_ID);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };

    /**
     * Re-check used by onNewIntent and by the retry button of the commit error dialog; it has the
     * same resend order as the setup listener but ends with the completion dialog instead of
     * opening the purchase dialog.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    GLog.d(TAG, "Query inventory finished.");

                    if (result.isFailure()) {
                        GLog.d(TAG, "Failed to query inventory: " + result);
                        error();
                    } else {
                        GLog.d(TAG, "Query inventory was successful.");
                        List<Purchase> purchaseList =
                                getLocalPaymentPurchaseList(inventory.getAllPurchases(),
                                        true);
                        if (!purchaseList.isEmpty()) {
                            resendUncommitedOrder(purchaseList,
                                    mResendListenerForGoogle);
                        } else {
                            purchaseList = getResendUncompletedPurchaseList();
                            if (purchaseList != null && !purchaseList.isEmpty()) {
                                resendUncommitedOrder(purchaseList,
                                        mResendListenerForDB);
                            } else {
                                showResendCompletedDialog();
                            }
                        }
                    }
                }
            };

    /**
     * Receives the result of re-sending store-side purchases and, when it finds none or completes,
     * moves on to the database-side list with mResendListenerForDB.
     */
    UncommittedOrderResender.ResendListener mResendListenerForGoogle =
            new UncommittedOrderResender.ResendListener() {
                // This callback only acts in check-only mode: it broadcasts state 0, and closes
                // only while no purchase dialog exists, since that dialog's dismiss listener
                // finishes otherwise.
                public void onNotFound() {
                    List<Purchase> purchaseList = getResendUncompletedPurchaseList();
                    if (purchaseList != null && !purchaseList.isEmpty()) {
                        resendUncommitedOrder(purchaseList,
                                mResendListenerForDB);
                    } else {
                        if (mNeedCheckOnly) {
                            sendBroadcastToDeposit(0);
                            if (mDialog == null) {
                                finish();
                            }
                        }
                    }
                }

                // After a successful store-side resend, any database leftovers are re-sent before
                // the completion dialog appears.
                public void onCompleted() {
                    List<Purchase> purchaseList = getResendUncompletedPurchaseList();
                    if (purchaseList != null && !purchaseList.isEmpty()) {
                        resendUncommitedOrder(purchaseList,
                                mResendListenerForDB);
                    } else {
                        showResendCompletedDialog();
                    }
                }

                // The order id of the failed purchase is passed on so the history link can open
                // that order.
                public void onFailed(Purchase purchase) {
                    showCommitErrorAlertDialog(purchase.getOrderId());
                }
            };

    /**
     * Receives the result of re-sending database rows, the last stage of the resend chain.
     */
    UncommittedOrderResender.ResendListener mResendListenerForDB =
            new UncommittedOrderResender.ResendListener() {
                public void onNotFound() {
                    if (mNeedCheckOnly) {
                        sendBroadcastToDeposit(0);
                        if (mDialog == null) {
                            finish();
                        }
                    }
                }

                public void onCompleted() {
                    showResendCompletedDialog();
                }

                public void onFailed(Purchase purchase) {
                    showCommitErrorAlertDialog(purchase.getOrderId());
                }
            };

    /**
     * For PURCHASE_DIALOG_ID the dialog is built and kept in mDialog; for any other id the method
     * returns whatever mDialog currently holds.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PURCHASE_DIALOG_ID:
                mDialog = new PurchaseDialog(PurchaseActivity.this);
                mDialog.setTitleType(0);
                // Dismissing the purchase dialog always ends the activity, which is why other
                // paths dismiss mDialog rather than calling finish().
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            default:
        }
        return mDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Forwards the result to the billing helper first, so the purchase flow started with
        // launchPurchaseFlow receives its result; unhandled results go to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            GLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * In check-only mode the caller gets state 3 before the activity closes.
     */
    @Override
    protected void error() {
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(3);
        }
        finish();
    }

    /**
     * In check-only mode the caller gets state 2 before the activity closes.
     */
    @Override
    protected void cancel() {
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(2);
        }
        finish();
    }

    /**
     * Starts the purchase flow for productName; the payload sent comes from
     * CallerInfo.getDeveloperPayload(). A successful purchase is stored locally and then
     * committed, and the commit result decides which dialog follows.
     */
    public void purchase(final String productName, String payload) {
        IabHelper.OnIabPurchaseFinishedListener listener =
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        GLog.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

                        if (result.isFailure()) {
                            // For response -1005 a TransactionLock delete is requested, and only
                            // its success ends quietly by hiding the progress dialog; its failure
                            // is reported as system error -102.
                            if (result.getResponse() == -1005){
                                (new TransactionLock()).delete(new OnResponseCallback<String>() {
                                    @Override
                                    public void onSuccess(int statusCode, HeaderIterator headers,
                                            String response) {
                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, HeaderIterator headers,
                                            String response) {
                                        handleSystemError(-102);
                                    }
                                });
                            } else {
                                GLog.e(TAG, "launchPurchaseFlow error response : " + result.getResponse());
                                handleSystemError(result.getResponse());
                            }

                        } else {
                            GLog.d(TAG, "Purchase successful.");
                            // Only a purchase whose SKU matches the requested product is stored
                            // and committed; any other SKU gets no further handling in this
                            // listener.
                            if (info.getSku().equals(productName)) {
                                // The order row is written on its own thread while the commit
                                // request starts at once, so the two run concurrently.
                                storeOrderInformation(info);

                                new Commit(PurchaseActivity.this).request(info, mHelper,
                                        new Commit.CommitListener() {
                                            public void onSuccess(int responseCode,
                                                    final String body) {
                                                // A null mHelper means onDestroy already ran, so
                                                // only the progress dialog is cleaned up and no
                                                // result is delivered.
                                                if (mHelper == null) {
                                                    GLog.e(TAG, "Activity is already destoryed.");
                                                    dismissProgressDialog();
                                                } else {
                                                    // The flag is read before dismissing because
                                                    // dismissProgressDialog() clears the field; the
                                                    // result is shown only if the progress dialog still
                                                    // existed, so a flow that already dismissed it gets
                                                    // no completion dialog.
                                                    boolean profressAlive =
                                                            (mProgressDialog != null);
                                                    dismissProgressDialog();

                                                    if (profressAlive) {
                                                        // Posted to the UI thread because setResult, the
                                                        // broadcast and the dialog must run there, whatever
                                                        // thread the commit callback uses.
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // A non-empty response body is handed back to the
                                                                // caller as the "results" extra; an empty one sends
                                                                // RESULT_OK with no data.
                                                                if (!TextUtils.isEmpty(body)) {
                                                                    Intent data = new Intent();
                                                                    data.putExtra(
                                                                            "results", body);
                                                                    setResult(RESULT_OK, data);
                                                                } else {
                                                                    setResult(RESULT_OK);
                                                                }

                                                                GLog.d(TAG,
                                                                        "sendBroadcast for GreeWebView");
                                                                // Broadcasts the reload type so that listening web
                                                                // views can refresh after the purchase.
                                                                sendBroadcast(new Intent(
                                                                        Intent.ACTION_SEND)
                                                                        .setType("GREEApp/Reload"));

                                                                showPurchaseCompletedDialog();
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(int responseCode, HeaderIterator headers,
                                                    String body) {
                                                GLog.d(TAG, "response code: " + responseCode
                                                        + ", body: " + body);
                                                // As in onSuccess, a destroyed activity only loses
                                                // its progress dialog; otherwise the connection
                                                // error alert appears.
                                                if (mHelper == null) {
                                                    GLog.e(TAG, "Activity is already destoryed.");
                                                    dismissProgressDialog();
                                                } else {
                                                    showConnectionError();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                };

        // 370 is the request code that handleActivityResult matches when the purchase screen
        // returns.
        mHelper.launchPurchaseFlow(this, productName, 370, listener,
                CallerInfo.getDeveloperPayload());
    }

    /**
     * Hides the progress dialog first so the error alert is not covered; confirming the alert
     * calls error().
     */
    private void handleSystemError(int code) {
        dismissProgressDialog();
        showSystemError(code);
    }

    /**
     * Runs on a new thread and locks PurchaseDatabase.class, the same lock
     * updateGreeCoinPurchaseState uses, so these writes never overlap.
     */
    private void storeOrderInformation(final Purchase info) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase purchaseDb = new PurchaseDatabase(PurchaseActivity.this);

                    // The raw JSON and signature are stored first, and the returned row id links
                    // the order row to them.
                    long jsonId =
                            purchaseDb.insertJSON(info.getOriginalJson(), info.getSignature());
                    purchaseDb.insertOrder(info.getOrderId(), info.getSku(),
                            ProductList.getName(info.getSku()),
                            getOrderState(PurchaseState.valueOf(info.getPurchaseState())),
                            info.getPurchaseTime(), jsonId);

                    purchaseDb.close();
                }
            }
        }).start();
    }

    /**
     * PURCHASED maps to the sending label; any other state maps to the cancelled label with its
     * ordinal appended, e.g. a state of ordinal 1 gives the cancelled text followed by "(1)".
     */
    private String getOrderState(PurchaseState state) {
        String retStr;
        if (state == PurchaseState.PURCHASED) {
            retStr = getString(RR.string("gree_order_state_sending"));
        } else {
            retStr = getString(RR.string("gree_order_state_cancelled"));
            retStr = retStr + "(" + state.ordinal() + ")";
        }

        return retStr;
    }

    /**
     * messageId is a resource name resolved through RR.string and is used only when a new dialog
     * is created; an existing one is re-shown with its old message.
     */
    public void showProgressDialog(String messageId) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // Not cancelable, so the user cannot leave a resend or commit in progress with the
            // back key.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(RR.string(messageId)));
            mProgressDialog.show();
        } else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Safe to call repeatedly: later calls find the field null and do nothing.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public boolean isShowingProgressDialog() {
        if (mProgressDialog == null) {
            return false;
        } else {
            return mProgressDialog.isShowing();
        }
    }

    /**
     * Shows the connection error only when a progress dialog was present, following the same rule
     * as the commit success path, and posts it to the UI thread.
     */
    private void showConnectionError() {
        boolean profressAlive = (mProgressDialog != null);
        dismissProgressDialog();

        if (profressAlive) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlertDialog(android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            RR.string("gree_alert_connection_error_message"),
                            null);
                }
            });
        }
    }

    /**
     * The numeric code is appended to the message, e.g. code -102 ends it with "(-102)".
     */
    private void showSystemError(final int code) {
        showAlertDialog(android.R.drawable.ic_dialog_alert,
                RR.string("gree_alert_error_title"),
                getString(RR.string("gree_alert_system_error_message")) + "(" + code + ")",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        error();
                    }
                });
    }

    /**
     * Resolves the message resource id to text and delegates to the String overload.
     */
    AlertDialog showAlertDialog(int icon, int title, int message, DialogInterface.OnClickListener listener) {
        return showAlertDialog(icon, title, getString(message), listener);
    }

    /**
     * Builds a non-cancelable alert with a single OK button; a null listener only closes the
     * dialog.
     */
    AlertDialog showAlertDialog(
            int icon, int title, String message, DialogInterface.OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(getString(title))
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shown when billing setup fails; confirming it runs error(), which reports state 3 in
     * check-only mode.
     */
    public AlertDialog showBillingUnsupportedAlertDialog() {
        return showAlertDialog(
                android.R.drawable.ic_dialog_alert,
                RR.string("gree_alert_error_title"),
                RR.string("gree_billing_not_supported_message"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        error();
                    }
                });
    }

    /**
     * Shows a resend error whose text links to the purchase history; the dialog lets the user
     * retry via a new inventory query or cancel.
     */
    private void showCommitErrorAlertDialog(final String orderId) {
        // The link is the current app scheme joined with "://" and the deposit history host, and
        // link clicks are matched against this exact string.
        final String linkId = new StringBuilder(Scheme.getCurrentAppScheme()).append("://")
                .append(Scheme.getWalletDepositHistoryHost()).toString();
        final ListenableLinkMovementMethod method = new ListenableLinkMovementMethod();
        
        method.setOnUrlClickListener(new ListenableLinkMovementMethod.OnUrlClickListener() {
            
            @Override
            public void onUrlClick(TextView textView, Uri uri) {
                // Links other than the history link are ignored by this listener.
                if (uri.toString().equals(linkId)) {
                    if (mNeedCheckOnly) {
                        sendBroadcastToDeposit(2);
                    }
                    // The activity finishes before launching history with the failed order id, so
                    // history does not return to this screen.
                    finish();
                    
                    PurchaseHistoryActivity.launch(PurchaseActivity.this, orderId);
                }
            }
        });

        TextView textView = new TextView(this);
        textView.setMovementMethod(method);
        textView.setText(createResendErrorHtml(linkId));
        
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(textView)
            .setPositiveButton(RR.string("gree_button_retry_commit_order"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry restarts the whole check, so both store-side and database-side
                            // orders are re-sent again.
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    })
            .setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mNeedCheckOnly) {
                                sendBroadcastToDeposit(2);
                                finish();
                            } else {
                                // Outside check-only mode, an open purchase dialog is dismissed,
                                // and its dismiss listener finishes the activity.
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                } else {
                                    finish();
                                }
                            }
                        }
                    })
            .setCancelable(false)
            .create();
    
        // The resend progress dialog is dismissed before the error is shown so they do not
        // overlap.
        dismissProgressDialog();
        dialog.show();
    }

    /**
     * After a resend completes, OK reports state 1 in check-only mode, or otherwise opens the
     * purchase dialog if it is not already open.
     */
    private void showResendCompletedDialog() {
        dismissProgressDialog();
        new AlertDialog.Builder(this)
                .setMessage(RR.string("gree_alert_resend_uncommitted_order_completed_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mNeedCheckOnly) {
                                    sendBroadcastToDeposit(1);
                                    if (mDialog == null) {
                                        finish();
                                    }
                                } else {
                                    if (mDialog == null) {
                                        showDialog(PURCHASE_DIALOG_ID);
                                    }
                                }
                            }
                        })
                .create()
                .show();
    }

    /**
     * The localized message is a format string whose placeholder receives the history URL, and the
     * result is parsed as HTML so the link becomes clickable.
     */
    private Spanned createResendErrorHtml(String purchaseHistoryUrl) {
        String html = "<html><body><br>"
                + String.format(
                        getString(RR.string("gree_alert_resend_uncommitted_order_error_message")),
                        purchaseHistoryUrl)
                + "</body></html>";
        return Html.fromHtml(html);
    }

    /**
     * Shows the progress dialog before starting the resender; its listener callbacks later dismiss
     * it through the dialog methods they call.
     */
    private void resendUncommitedOrder(List<Purchase> purchases,
            UncommittedOrderResender.ResendListener listener) {
        showProgressDialog("gree_resend_uncommitted_order_progress");
        (new UncommittedOrderResender()).execute(this, mHelper, purchases, listener);
    }

    /**
     * States used in this class: 0 nothing to re-send, 1 resend completed, 2 cancelled or left via
     * the history link, 3 error.
     */
    private void sendBroadcastToDeposit(int state) {
        GLog.d(TAG, "sendBroadcast for Deposit (state : " + state + ")");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("GREEApp/CheckUncommittedOrder");
        intent.putExtra("uncommitted_order_state", state);
        sendBroadcast(intent);
    }

    /**
     * Both buttons only dismiss the purchase dialog, which then finishes the activity; if mDialog
     * is null the activity stays open.
     */
    private AlertDialog showPurchaseCompletedDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(RR.string("gree_purchase_complete_title")))
                .setMessage(getString(RR.string("gree_purchase_complete_message")))
                .setPositiveButton(getString(RR.string("gree_button_purchase_history")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseHistoryActivity.launch(PurchaseActivity.this);
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                            }
                        })
                .setNegativeButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                            }
                        })
                .setCancelable(false)
                .create();

        dialog.show();
        return dialog;
    }

    /**
     * Runs on the calling thread while holding the same lock as storeOrderInformation.
     */
    private void updateGreeCoinPurchaseState(String orderId) {
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase purchaseDb = new PurchaseDatabase(PurchaseActivity.this);
            purchaseDb.updatePurchaseState(orderId,
                    getString(RR.string("gree_order_state_gree_coin_purchase")));
            purchaseDb.close();
        }
    }

    /**
     * Returns a copy of allPurchases without coin purchases and leaves the input list unchanged;
     * with the flag set, each removed order is also marked as a coin purchase in the database.
     */
    private List<Purchase> getLocalPaymentPurchaseList(
            List<Purchase> allPurchases, boolean isUpdateGreeCoinPurchaseState) {
        List<Purchase> localPaymentPurchaseList = new ArrayList<Purchase>(allPurchases);

        Purchase removedPurchase;
        // The loop walks backwards so a removal only shifts later, already visited indices; e.g.
        // for [A, B, C] with only B a coin purchase, C is kept, B is removed to give [A, C], then
        // A is kept.
        for (int i = allPurchases.size() - 1; i >= 0; i--) {
            if (BillingChecker.isGreeCoinPurchase(localPaymentPurchaseList.get(i))) {
                removedPurchase = localPaymentPurchaseList.remove(i);
                if (isUpdateGreeCoinPurchaseState) {
                    updateGreeCoinPurchaseState(removedPurchase.getOrderId());
                }
            }
        }
        return localPaymentPurchaseList;
    }
    
    /**
     * May return null, so the callers check for null as well as for empty.
     */
    private List<Purchase> getResendUncompletedPurchaseList() {
        PurchaseDatabase purchaseDb = new PurchaseDatabase(this);
        final List<Purchase> purchaseList = purchaseDb.getUncompletedLocalPaymentPurchase();
        purchaseDb.close();
        return purchaseList;
    }
}

/*
 * Shows the coin shop web page in a popup dialog and intercepts links it opens. Every URL passes
 * through PurchaseDialogWebViewClient. A purchase link on the app scheme is checked and then
 * handed to PurchaseActivity.purchase, and a wallet deposit history link closes this dialog and
 * opens PurchaseHistoryActivity. Anything else goes to the superclass client. The activity's
 * progress dialog marks a purchase in progress: it is shown before purchase starts, and further
 * purchase links are ignored while it is visible.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;

import org.apache.http.HeaderIterator;

public class PurchaseDialog extends WebViewPopupDialog {
    private PurchaseActivity mActivity;
    private PurchaseDialogWebViewClient mWebViewClient;
    private GreeWebView mWebView;

    private static final String TAG = PurchaseDialog.class.getSimpleName();
    /**
     * Values the superclass receives from getOpenedEvent and getClosedEvent.
     */
    public final static int OPENED = 0;
    public final static int CLOSED = 1;

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);
        mActivity = activity;
        // Keeps the superclass's web view so loadUrl and back handling act on the same instance.
        mWebView = getWebView();
        switchDismissButton(true);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                this.dismiss();
            }
            consumed = true;
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }

        return consumed;
    }

    @Override
    protected void createWebViewClient() {
        // The client built here is the one getWebViewClient returns; before this runs, that getter
        // returns null.
        mWebViewClient = new PurchaseDialogWebViewClient(this.getContext());
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint(){
        // Example: with a consume coin count of 30 the result is the shop URL plus
        // "&src_app_id=<app id>&consume_coin=30". A count of zero or less omits the consume_coin
        // parameter.
        StringBuilder url = new StringBuilder(BillingUrl.getCoinShopUrl());
        url.append("&src_app_id=").append(CallerInfo.getAppId());
        long consumeCoin = CallerInfo.getConsumeCoin();
        if (0 < consumeCoin) {
            url.append("&consume_coin=").append("" + consumeCoin);
        }
        return url.toString();
    }

    private class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {

        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Purchase links are tested first, then history links; the superclass sees the URL
            // only when both decline. A true result stops the web view from loading it.
            return (handlePurchaseRequest(url)
                    || handleHistoryLaunch(url)
                    || super.shouldOverrideUrlLoading(view, url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        protected void onDialogClose(String schemeUrl) {
        }

        // Prepare for purchase request.
        private boolean handlePurchaseRequest(String url) {
            // Any URL with this prefix is reported handled, even without product_id, so it never
            // reaches the superclass or loads.
            boolean handled = url.startsWith(Scheme.getAppScheme() + "://purchase");
            if (handled) {
                // If mActivity has received a purchase request, this method must not release the lock.
                if (mActivity.isShowingProgressDialog()) {
                    GLog.d(TAG, "Can't process this purchase request. Now processing for other request.");
                    return true;
                }
                Uri uri = Uri.parse(url);
                String productId = uri.getQueryParameter("product_id");
                if (productId != null) {
                    // check sameness of login-userId and current userId.
                    if (!CallerInfo.isValidUserId()) {
                        // When the user id check fails, the alert's button sends the user to log
                        // in again through BillingSetupActivity.
                        mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_check_user_id_failed_message"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        BillingSetupActivity.relogin(mActivity);
                                    }
                                });
                        return true;
                    }
                    if (BillingChecker.isGreeCoinProductId(productId)) {
                        GLog.d(TAG, "product id : " + productId);
                        // A coin product id cannot be bought here. The alert's button calls
                        // unlock, which releases the transaction lock and clears any progress
                        // dialog.
                        mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_billing_gree_coin_id_error"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        unlock();
                                    }
                                });
                        return true;
                    }

                    // Showing the progress dialog before purchasing makes later purchase links hit
                    // the busy check above until it is dismissed.
                    mActivity.showProgressDialog("gree_billing_progress_message");
                    requestPurchase(productId);
                    return true;
                }
            }
            return handled;
        }

        private void unlock(){
            (new TransactionLock()).delete(new OnResponseCallback<String>(){
                @Override
                public void onSuccess(int status, HeaderIterator headerIterator, String result) {
                    mActivity.dismissProgressDialog();
                }

                @Override
                public void onFailure(int errorCode, HeaderIterator headerIterator, String errorBody) {
                    mActivity.dismissProgressDialog();
                }
            });
        }

        // Request purchase for the passed product ID.
        private void requestPurchase(String productId) {
            mActivity.purchase(productId, CallerInfo.getDeveloperPayload());
        }

        // Check url for history launch.
        private boolean handleHistoryLaunch(String url) {
            // Matches a URL that starts with the app scheme and ends with the wallet deposit
            // history host; the dialog is dismissed before the history screen is started.
            if (url.startsWith(Scheme.getAppScheme())
                    && url.endsWith(Scheme.getWalletDepositHistoryHost())) {
                PurchaseDialog.this.dismiss();
                PurchaseHistoryActivity.launch(mActivity);
                return true;
            }
            return false;
        }
    }
}

/*
 * Specialises WebViewPopupDialog for sign-in and upgrade pages. The constructor installs its own
 * PopupDialogWebViewClient, which checks every navigation against the callback prefix, and a
 * Handler that turns the CANCELED message into onCancel. The overrides hand the base dialog the
 * URL to load, that client and the three event codes.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.ui.WebViewPopupDialog;

/**
 * The popup of a sign-in or upgrade page: the navigation to the callback URL closes it and goes to
 * onCallback; the back key or the dismiss button go to onCancel.
 */
class AuthorizePopupDialog extends WebViewPopupDialog {
    /**
     * Codes returned by the event getters; of these, the handler acts only on CANCELED.
     */
    static final int OPENED = 1;
    static final int CLOSED = 2;
    static final int CANCELED = 3;

    interface OnCallbackListener {
        void onCallback(String callbackUrl);

        void onCancel();
    }

    private final String mUrl;

    private PopupDialogWebViewClient mWebViewClient;

    AuthorizePopupDialog(Context context, String url, final String callbackPrefix,
            final OnCallbackListener listener) {
        // The dialog is built on GreePlatform.getDialogContext(context), while the web view client
        // gets the caller's context as is.
        super(GreePlatform.getDialogContext(context));
        mClassType = GreePlatformListener.CLASS_AUTHORIZE_DIALOG;
        mUrl = url;
        mWebViewClient = new PopupDialogWebViewClient(context) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // A plain prefix match: any target starting with callbackPrefix ends the dialog,
                // query included, and the listener reads the result from that query. dismiss runs
                // before onCallback, so the popup is gone by the time the listener acts, and
                // returning true keeps the web view from loading the callback URL.
                if (target.startsWith(callbackPrefix)) {
                    dismiss();
                    listener.onCallback(target);
                    return true;
                }
                // Every other URL is handled by the base client.
                return super.shouldOverrideUrlLoading(view, target);
            }
        };
        getWebView().setWebViewClient(mWebViewClient);
        setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == CANCELED) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Left empty because the client is already made in the constructor; getWebViewClient returns
     * that one.
     */
    @Override
    protected void createWebViewClient() {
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
    protected int getCancelEvent() {
        return CANCELED;
    }

    @Override
    protected String getEndPoint() {
        return mUrl;
    }
}

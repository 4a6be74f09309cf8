/*
 * Abstract dialog that places a title bar with a close button above a GreeWebView filling the
 * rest, and reports its lifecycle. Subclasses supply the WebViewClient, URL and event numbers. The
 * constructor calls createWebViewClient and then getWebViewClient, so a subclass must create its
 * client in the first and return it from the second. Both run before the subclass's own field
 * initializers. Each onStart resizes the window, reloads the URL and reports open. cancel reports
 * the cancel event and sets a flag so the following onStop does not also report close.
 */
package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.Scheme;

/**
 * A popup holding a GreeWebView that loads getEndPoint() each time it is shown. Opened, closed and
 * cancelled (back key, dismiss button) are sent to the handler as the subclass's event numbers and
 * to the TaskEventDispatcher under mClassType.
 */
public abstract class WebViewPopupDialog extends Dialog {
    /** A GreePlatformListener.CLASS_* id, set by subclasses. */
    protected int mClassType = GreePlatformListener.CLASS_UNDEFINED;

    private GreeWebView mWebView;

    private LinearLayout mTitleBar;

    private Button mDismissButton;

    /**
     * Optional; when null, events go only to the TaskEventDispatcher.
     */
    private Handler mHandler;

    /**
     * Fractions of the screen's pixel size; 0.95 of a 1080-pixel-wide screen gives (int) 1026.0 =
     * 1026 pixels.
     */
    private double mWidthProportion = 0.95;

    private double mHeightProportion = 0.9;

    /**
     * Set by cancel and cleared on each onStart, so onStop reports close only for dismissals that
     * did not go through cancel.
     */
    private boolean mCanceled;

    protected WebViewPopupDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new GreeWebView(getContext());
        createWebViewClient();
        mWebView.setWebViewClient(getWebViewClient());
        // Also called from the constructor; the default OnPopupCommandListener overrides nothing,
        // so its adapter methods do nothing.
        mWebView.addNewListener(getOnCommandListener());

        mDismissButton = new Button(getContext());
        mDismissButton.setText(RR.string("gree_content_close"));
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through the overridden cancel, so the button reports the cancel event
                // rather than close.
                cancel();
            }
        });
        mTitleBar = new LinearLayout(getContext());
        mTitleBar.setGravity(Gravity.RIGHT);
        mTitleBar.addView(mDismissButton);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mTitleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the web view all the height the title bar leaves.
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    protected GreeWebView getWebView() {
        return mWebView;
    }

    public void switchDismissButton(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button frees its space in the bar.
        mDismissButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sizes the popup as these fractions of the screen's width and height.
     */
    public void setProportion(double widthProportion, double heightProportion) {
        mWidthProportion = widthProportion;
        mHeightProportion = heightProportion;
        // While the dialog is hidden, the new values take effect at the next onStart.
        if (isShowing()) {
            applyProportion();
        }
    }

    /**
     * Title type 0 (the default) shows the bar that holds the dismiss button; any other hides it.
     */
    public void setTitleType(int titleType) {
        mTitleBar.setVisibility(titleType == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared so a dialog shown again after a cancel reports its next close normally.
        mCanceled = false;
        applyProportion();
        // The end point is loaded afresh on every show.
        reloadWebView();
        sendEvent(getOpenedEvent(), GreePlatformListener.EVENT_OPEN);
    }

    /**
     * The back key and the dismiss button end here: the cancel event replaces the closed one.
     */
    @Override
    public void cancel() {
        mCanceled = true;
        // Sent before super.cancel, whose dismissal then reaches onStop with mCanceled already
        // true.
        sendEvent(getCancelEvent(), GreePlatformListener.EVENT_CANCEL);
        super.cancel();
    }

    @Override
    protected void onStop() {
        // Skipped after cancel, so one showing reports exactly one of close and cancel.
        if (!mCanceled) {
            sendEvent(getClosedEvent(), GreePlatformListener.EVENT_CLOSE);
        }
        super.onStop();
    }

    private void applyProportion() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Truncating casts: with heightPixels 1920 and 0.9, the product 1728.0 gives 1728.
        getWindow().setLayout((int) (metrics.widthPixels * mWidthProportion),
                (int) (metrics.heightPixels * mHeightProportion));
    }

    private void sendEvent(int what, int eventType) {
        // The handler gets only the subclass's event number; the dispatcher gets the class id, the
        // generic event type, this dialog and an empty map.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
        Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(mClassType, eventType, this,
                new HashMap<String, Object>());
    }

    protected void reloadWebView() {
        mWebView.loadUrl(getEndPoint());
    }

    protected CommandInterface.OnCommandListenerAdapter getOnCommandListener() {
        return new OnPopupCommandListener();
    }

    /** Cancelling reports the closed event unless a subclass has its own. */
    protected int getCancelEvent() {
        // By default a cancel sends the handler the same number as a close, while the dispatcher
        // still tells EVENT_CANCEL from EVENT_CLOSE.
        return getClosedEvent();
    }

    protected abstract void createWebViewClient();

    protected abstract PopupDialogWebViewClient getWebViewClient();

    protected abstract int getOpenedEvent();

    protected abstract int getClosedEvent();

    protected abstract String getEndPoint();

    /**
     * The command listener of the popup's page; subclasses override the commands they take.
     */
    protected class OnPopupCommandListener extends CommandInterface.OnCommandListenerAdapter {
    }

    /**
     * Takes the page's close request (app scheme + "://close") and starts a sign-in when the page
     * asks for one (start-authorization scheme), reloading the page once it succeeded.
     */
    protected class PopupDialogWebViewClient extends WebViewClient {
        protected final Context mContext;

        protected PopupDialogWebViewClient(Context context) {
            mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(Scheme.getAppScheme() + "://close")) {
                onDialogClose(url);
                return true;
            }
            // The result of autoLogin tells the WebView whether to skip loading the URL; the
            // default returns true.
            if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
                return autoLogin(view, url, new Authorizer.AuthorizeListener() {
                    public void onAuthorized() {
                        // After a successful sign-in the popup reloads its end point; errors and
                        // cancels leave the page as it is.
                        reloadWebView();
                    }

                    public void onError() {
                    }

                    public void onCancel() {
                    }
                });
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error replaces the page with a small HTML page holding the load-error
            // message text, instead of the WebView's default error page.
            String message = view.getContext().getString(RR.string("gree_popup_load_error_message"));
            view.loadDataWithBaseURL(null, "<html><body><p>" + message + "</p></body></html>",
                    "text/html", "utf-8", null);
        }

        protected void onDialogClose(String url) {
            // Subclasses may override to read the close URL; the default dismisses, so onStop
            // reports close.
            dismiss();
        }

        protected boolean autoLogin(WebView view, String url, Authorizer.AuthorizeListener listener) {
            // The default starts sign-in with the client's context and the given listener, passing
            // null or 0 for the rest; overrides can use view and url.
            Injector.getInstance(IAuthorizer.class).authorize(mContext, null, listener, null, 0);
            return true;
        }
    }
}

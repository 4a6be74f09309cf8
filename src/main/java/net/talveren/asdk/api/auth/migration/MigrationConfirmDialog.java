/*
 * Runs an account-migration flow inside a web popup. show builds a ConfirmPopupDialog that loads
 * the migration form. Its web client intercepts special URLs to migrate an account, fetch an
 * access token or start a login, and it ignores them while a progress dialog is showing. Migration
 * logs out, requests an enter URL and follows the redirect chain: a start-authorization URL gets a
 * request token, an access-token URL is exchanged for a token, and any other URL is requested
 * again. Most outcomes funnel through mResultListener, which tears down the progress and popup and
 * tells the MigrateListener.
 */
package net.talveren.asdk.api.auth.migration;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AppStart;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.RedirectHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;

public class MigrationConfirmDialog {

    /**
     * Equal in value to ConfirmPopupDialog.OPENED and CLOSED (1 and 2), so codes forwarded to
     * mHandler can be compared against these.
     */
    public static final int OPENED = 1;

    public static final int CLOSED = 2;

    private static final String SC_GET = "GET";

    private static final String SC_SELF = "self";

    private static final String SC_TARGET = "target";

    /**
     * Query-string pieces that migrateAccount appends to the enter URL; each begins with '&'.
     */
    private static final String SC_PARAM_CONTEXT = "&context=";

    private static final String SC_PARAM_TZ_OFFSET = "&tz_offset=";

    private static final String SC_PARAM_USERID = "&user_id=";

    private static final String TAG = "MigrationConfirmDialog";

    private Context mContext;

    /**
     * Sent as the context parameter; null until a device UUID exists, in which case reloadWebView
     * fetches the UUID before loading the form.
     */
    private String mUserKey;

    private IAuthorizer mAuthorizer;

    private MigrateListener mListener;

    /**
     * Optional; receives the popup's event codes through the handler installed in show.
     */
    private Handler mHandler;

    /**
     * Told the outcome of a logout started by the web page's logout command.
     */
    private Authorizer.LogoutListener mLogoutListener;

    /**
     * Created lazily by show and set to null after every dismissal, so the next show builds a
     * fresh popup.
     */
    private ConfirmPopupDialog mDialog;

    /**
     * Non-null and showing means a request is in flight; the web client then ignores intercepted
     * URLs.
     */
    private ProgressDialog mProgressDialog;

    private OnResultListener mResultListener;

    public MigrationConfirmDialog(Context context) {
        mContext = context;
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        // Shared end of the redirect and token flow: it dismisses the progress and popup, clears
        // mDialog, then maps the result to mListener. With no listener, only the cleanup happens.
        mResultListener = new OnResultListener() {

            @Override
            public void onResult(RESULT result) {
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                if (mListener != null) {
                    switch (result) {
                    case SUCCEEDED:
                        mListener.onSuccess();
                        break;

                    case CANCELED:
                        mListener.onCancel();
                        break;

                    case ERROR:
                        mListener.onError();
                        break;

                    default:
                        break;
                    }
                }
            }
        };
    }

    /**
     * Reuses a popup that is still open, otherwise builds one and hooks its event handler; each
     * call replaces the listener.
     */
    public void show(MigrateListener listener) {
        mListener = listener;
        if (mDialog == null) {
            mDialog = new ConfirmPopupDialog(mContext);
            mDialog.setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int type = msg.what;
                    // A popup cancel ends the flow as CANCELED and is forwarded to mHandler as
                    // CLOSED, so what=3 arrives there as 2.
                    if (type == ConfirmPopupDialog.CANCELED) {
                        mResultListener.onResult(OnResultListener.RESULT.CANCELED);
                        type = ConfirmPopupDialog.CLOSED;
                    }
                    if (mHandler != null) {
                        mHandler.sendMessage(Message.obtain(mHandler, type));
                    }
                }
            });
        }
        mDialog.show();
    }

    void setMigrateListener(MigrateListener listener) {
        mListener = listener;
    }

    public void setLogoutListener(Authorizer.LogoutListener listener) {
        mLogoutListener = listener;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Call only after show, since mDialog is created there.
     */
    public void setProportion(double widthProportion, double heightProportion) {
        mDialog.setProportion(widthProportion, heightProportion);
    }

    /**
     * Sends an unsigned asynchronous GET and follows the redirect chain: each redirect is
     * dispatched by scheme, and a plain URL is requested again through this same method. Reaching
     * either response callback instead of a redirect ends the flow as ERROR.
     */
    private void request(String url) {
        OnResponseCallback<String> cb = new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int responseCode, HeaderIterator responseHeaders, String response) {
                /* This will not occur since this request ends with redirect */
                GLog.e(TAG, "Response success, code: " + responseCode + " with response: " + response);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator responseHeaders, String response) {
                /* This will not occur since this request ends with redirect */
                GLog.e(TAG, "Response failure, code: " + responseCode + " with response: " + response);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

        };

        RedirectHandler.OnRedirectListener rl = new RedirectHandler.OnRedirectListener() {
            @Override
            public void onRedirect(String url) {
                GLog.d(TAG, "redirect to : " + url);
                // Scheme routing: start-authorization leads to the request-token step,
                // access-token leads to the token exchange, and anything else is the next hop of
                // the chain.
                if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
                    startAuthorization(url);
                } else if (url.startsWith(Scheme.getAccessTokenScheme())) {
                    retrieveAccessToken(url);
                } else {
                    request(url);
                }
            }
        };

        RedirectHandler<String> rh = new RedirectHandler<String>(cb, rl);
        StringConverter converter = new StringConverter();

        GreeRequest.MethodBuilder method = MethodHelper.parseString(SC_GET);
        GreeRequest.ResponseBuilder<String> request = new GreeRequest<String>(url, method);
        // OAuth signing is off (_NONE) and sync(false), so results arrive later through rh.
        request.oauth(Constants.OAUTH_TYPE._NONE).sync(false).request(converter, rh);

    }

    /**
     * Fetches a request token with the lite-user flag raised only around the retrieveRequestToken
     * call itself. A null url ends the flow as ERROR.
     */
    void startAuthorization(final String url) {
        if (url == null) {
            GLog.w(TAG, "Illegal scheme for start-authorization.");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
        } else {
            mAuthorizer.setIsLiteUser(true);
            mAuthorizer.retrieveRequestToken(null, new AuthorizerCore.OnOAuthResponseListener<String>() {

                @Override
                public void onSuccess(String response) {
                    // Continues only when the start URL has target=self or is a reopen URL. The
                    // token response is then used as a URL: it is loaded in the popup on sandbox,
                    // or followed through request otherwise. Any other start URL is an ERROR.
                    if (SC_SELF.equals(Uri.parse(url).getQueryParameter(SC_TARGET)) ||
                        url.startsWith(Scheme.getReopenScheme())) {

                        if (Url.isSandbox()) {
                            dismissProgress();
                            if (mDialog != null) {
                                mDialog.loadUrl(response);
                            }
                        } else {
                            request(response);
                        }
                    } else {
                        mResultListener.onResult(OnResultListener.RESULT.ERROR);
                    }
                }

                @Override
                public void onFailure(OAuthException e) {
                    // The exception is passed to OAuthUtil with the context, and the flow still
                    // ends as ERROR.
                    OAuthUtil.handleException(e, mContext, null, null, null);
                    mResultListener.onResult(OnResultListener.RESULT.ERROR);
                }
            });
            mAuthorizer.setIsLiteUser(false);
        }
    }

    /**
     * Exchanges the callback URL for an access token unless it carries a non-empty denied
     * parameter, which ends the flow as ERROR. On success it issues an AppStart request and then
     * syncs user info before reporting SUCCEEDED.
     */
    void retrieveAccessToken(String scheme) {
        if (scheme == null) {
            GLog.w(TAG, "Illegal scheme for get-accesstoken.");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
        } else {
            Uri uri = Uri.parse(scheme);
            String denied = uri.getQueryParameter("denied");
            if (!(TextUtils.isEmpty(denied))) {
                GLog.d(TAG,"SSO is denied");
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            } else {
                mAuthorizer.retrieveAccessToken(null, scheme, new AuthorizerCore.OnOAuthResponseListener<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        new AppStart().request();
                        // The user-info request runs with sync(true) on its own thread.
                        // Authorization is notified and SUCCEEDED is posted to the UI thread only
                        // after that call returns.
                        new Thread(new Runnable() {
                            public void run() {
                                new UserInfoUpdater(mContext).sync(true).request();
                                Util.runOnUiThread(new Runnable() {
                                    public void run()
                                    {
                                        GLog.e(TAG, "Succeed to get access token");
                                        if (mAuthorizer instanceof AuthorizerCore) {
                                            ((AuthorizerCore)mAuthorizer).notifyAuthroized();
                                        }
                                        mResultListener.onResult(OnResultListener.RESULT.SUCCEEDED);
                                    }
                                });
                            }
                        }).start();
                    }
                    @Override
                    public void onFailure(OAuthException e) {
                        GLog.e(TAG, "Failed to get access token");
                        mResultListener.onResult(OnResultListener.RESULT.ERROR);
                    }
                });
            }
        }
    }

    /**
     * Builds a fresh non-cancelable progress dialog each time. Clearing FLAG_NOT_TOUCH_MODAL makes
     * its window take touches outside its bounds as well.
     */
    private void showProgress() {
        mProgressDialog = new ProgressDialog(mContext);
        if (mProgressDialog != null) {
            mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            mProgressDialog.init(null, null, true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Safe to call repeatedly. Nulling the field lets shouldOverrideUrlLoading accept URLs again.
     */
    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Hides the popup's dismiss button, shows progress and logs out the current session. It then
     * requests the enter URL, whose redirects drive startAuthorization and retrieveAccessToken.
     * With user key k, user id 42 and offset 540, the appended part is
     * "&context=k&user_id=42&tz_offset=540".
     */
    private void migrateAccount(String userId) {
        mDialog.switchDismissButton(false);
        showProgress();
        mAuthorizer.logout();
        StringBuilder enterStr = new StringBuilder(Url.getEnterAsLiteUserWithoutUI());
        enterStr.append(SC_PARAM_CONTEXT).append(mUserKey);
        enterStr.append(SC_PARAM_USERID).append(userId);
        enterStr.append(SC_PARAM_TZ_OFFSET).append(Util.timezoneOffsetMinutes());
        request(enterStr.toString());
    }

    /**
     * Same lock-down as migrateAccount, after which the page's access-token URL is exchanged
     * directly.
     */
    private void reterieveMigratedAccessToken(String url) {
        mDialog.switchDismissButton(false);
        showProgress();
        retrieveAccessToken(url);
    }

    /**
     * Runs the standard authorize flow behind a progress dialog; the url argument is not used.
     * Success or error closes the popup and calls mListener directly, bypassing mResultListener.
     * Cancel only removes the progress and leaves the popup open.
     */
    private void handleLogin(String url) {
        showProgress();
        Authorizer.AuthorizeListener alistener = new Authorizer.AuthorizeListener() {
            @Override
            public void onAuthorized()
            {
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mListener != null) {
                    mListener.onSuccess();
                }
            }
            @Override
            public void onError()
            {
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mListener != null) {
                    mListener.onError();
                }
            }
            @Override
            public void onCancel()
            {
                dismissProgress();
            }
        };
        mAuthorizer.authorize(mContext, null, alistener, null,
                              2);
    }

    /**
     * Web popup showing the migration form. As an inner class it reads and writes the outer
     * dialog's mUserKey, mProgressDialog and mDialog.
     */
    protected class ConfirmPopupDialog extends WebViewPopupDialog {

        public static final int OPENED = 1;

        public static final int CLOSED = 2;

        /**
         * Event codes returned by getOpenedEvent, getClosedEvent and getCancelEvent; show's
         * handler turns CANCELED into CLOSED.
         */
        public static final int CANCELED = 3;

        private static final String SC_USER_ID = "user_id";

        private String mUrl;

        private GreeWebView mWebView;

        private PopupDialogWebViewClient mPopupDialogWebViewClient;

        /**
         * Starts from the migration form URL and adds the user key only when a device UUID is
         * known; otherwise mUserKey stays null until reloadWebView fills it.
         */
        public ConfirmPopupDialog(Context context) {
            super(context);
            mClassType = GreePlatformListener.CLASS_MIGRATION_CONFIRM_DIALOG;
            mWebView = getWebView();
            mUrl = Url.getMigrationEnterFormUrl();
            if (DeviceInfo.getUuid() != null) {
                mUserKey = AuthorizeContext.getUserKey();
                mUrl = AuthorizeContext.appendQueryParameter(mUrl, mUserKey);
            }
        }

        /**
         * Back walks the web history first and ends the flow as CANCELED only on the first page;
         * the key is consumed either way. Other keys go to the base dialog.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = true;
            if (keyCode == KeyEvent.KEYCODE_BACK ) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    mResultListener.onResult(OnResultListener.RESULT.CANCELED);
                }
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
            return ret;
        }

        public void loadUrl(String url) {
            mWebView.loadUrl(url);
        }

        /**
         * Handles the page's logout command on the UI thread through mAuthorizer.logout with two
         * listeners. The authorize listener passes its outcomes straight to mListener. The logout
         * listener closes the popup and informs mLogoutListener, and on a logout error it also
         * cancels the migration.
         */
        @Override
        protected CommandInterface.OnCommandListenerAdapter getOnCommandListener() {
            return new OnPopupCommandListener() {

                public void onLogout(CommandInterface origin, JSONObject params)
                {
                    Util.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            Authorizer.AuthorizeListener alistener = new Authorizer.AuthorizeListener() {

                                @Override
                                public void onAuthorized()
                                {
                                    if (mListener != null) {
                                        mListener.onSuccess();
                                    }
                                }

                                @Override
                                public void onError()
                                {
                                    if (mListener != null) {
                                        mListener.onError();
                                    }
                                }

                                @Override
                                public void onCancel()
                                {
                                    if (mListener != null) {
                                        mListener.onCancel();
                                    }
                                }
                            };

                            Authorizer.LogoutListener llistener = new Authorizer.LogoutListener() {

                                @Override
                                public void onLogout()
                                {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                        mDialog = null;
                                    }
                                    if (mLogoutListener != null) {
                                        mLogoutListener.onLogout();
                                    }
                                }

                                @Override
                                public void onError()
                                {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                        mDialog = null;
                                    }
                                    if (mLogoutListener != null) {
                                        mLogoutListener.onError();
                                    }
                                    if (mListener != null) {
                                        mListener.onCancel();
                                    }
                                }

                                @Override
                                public void onCancel()
                                {
                                    // A canceled logout keeps the popup open and only informs
                                    // mLogoutListener.
                                    if (mLogoutListener != null) {
                                        mLogoutListener.onCancel();
                                    }
                                }
                            };

                            mAuthorizer.logout(mContext, llistener, alistener, null);
                        }
                    });
                }

            };
        }

        @Override
        protected void createWebViewClient() {
            mPopupDialogWebViewClient = new PopupDialogWebViewClient(MigrationConfirmDialog.this.mContext) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    boolean ret = true;
                    // While a progress dialog is showing, every URL load is swallowed (ret stays
                    // true), so no second action can start mid-request.
                    if (MigrationConfirmDialog.this.mProgressDialog != null &&
                            MigrationConfirmDialog.this.mProgressDialog.isShowing()) {
                        GLog.d(TAG, "Can't process for this URL. Currently processing for others.");
                    } else if (url.startsWith(Scheme.getMigrateAccount())){
                        // The chosen account arrives as the user_id query parameter of the
                        // migrate-account URL.
                        migrateAccount(Uri.parse(url).getQueryParameter(SC_USER_ID));
                    } else if (url.startsWith(Scheme.getAccessTokenScheme())) {
                        reterieveMigratedAccessToken(url);
                    } else if (url.startsWith(Url.getIdLoginUrl() + "&ignore_sso=1")) {
                        handleLogin(url);
                    } else {
                        ret = super.shouldOverrideUrlLoading(webView, url);
                    }
                    return ret;
                }

                @Override
                protected void onDialogClose(String url) {

                }

                // Returns false for every URL and never uses the listener.
                @Override
                protected boolean autoLogin(WebView webView, String url,
                        Authorizer.AuthorizeListener l) {
                    return false;
                }
            };
        }

        /**
         * Returns null until createWebViewClient has run.
         */
        @Override
        protected PopupDialogWebViewClient getWebViewClient() {
            return mPopupDialogWebViewClient;
        }

        @Override
        protected int getOpenedEvent() {
            return OPENED;
        }

        @Override
        protected int getCancelEvent() {
            return CANCELED;
        }

        @Override
        protected int getClosedEvent() {
            return CLOSED;
        }

        /**
         * The URL the base dialog loads; it includes the user key once that is known.
         */
        @Override
        protected String getEndPoint() {
            return mUrl;
        }

        /**
         * With no user key yet, it refreshes the device UUID, appends the key and calls itself
         * again to take the super path. If the refresh fails, it reports an error to the web
         * client and clears history, so Back then cancels instead of going back.
         */
        @Override
        protected void reloadWebView() {
            if (mUserKey == null) {
                showProgress();
                DeviceInfo.updateUuid(new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int responseCode, HeaderIterator responseHeaders, String response)
                    {
                        dismissProgress();
                        mUserKey = AuthorizeContext.getUserKey();
                        mUrl = AuthorizeContext.appendQueryParameter(mUrl, mUserKey);
                        reloadWebView();
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator responseHeaders, String response)
                    {
                        dismissProgress();
                        mPopupDialogWebViewClient.onReceivedError(mWebView, 0, null, null);
                        mWebView.clearHistory();
                    }
                });
            } else {
                super.reloadWebView();
            }
        }

    }

    /**
     * Caller's outcome callback, set by show or setMigrateListener.
     */
    public interface MigrateListener {
        void onSuccess();
        void onError();
        void onCancel();
    }

    /**
     * Internal result type. CANCELED comes from Back or a popup cancel. ERROR comes from a
     * non-redirect response, a token failure or a denied token URL. SUCCEEDED comes only after the
     * access token and user-info sync.
     */
    private interface OnResultListener {
        public static enum RESULT {
            SUCCEEDED, CANCELED, ERROR
        };

        void onResult(RESULT result);
    }

}

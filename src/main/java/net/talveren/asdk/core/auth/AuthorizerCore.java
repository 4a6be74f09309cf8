/*
 * Drives sign-in, sign-out and grade upgrade, and signs requests with the stored access token.
 * authorize gets a request token on a worker thread and shows the authorization URL in an
 * AuthorizePopupDialog. On the callback it either fails or runs completeAuthorization, which gets
 * the access token, sends AppStart and refreshes the user info before notifyAuthroized.
 * mAuthorizeListener marks the current sign-in, so results from an older run neither clear nor
 * notify a newer one. mProvider and mConsumer carry the request token between the two OAuth steps,
 * so retrieveAccessToken must follow a retrieveRequestToken on the same instance.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * OAuth 1.0a three-legged sign-in with signpost against the platform's id host: request token,
 * the authorization page in a popup, the callback URL (Scheme.getAccessTokenScheme()) with
 * oauth_verifier, access token, then app start and user info. The access token, its secret and
 * the user id are kept in LocalStorage, so a new instance (a new process) is still signed in.
 */
public class AuthorizerCore implements IAuthorizer {
    private static final String TAG = "AuthorizerCore";

    static final String KEY_ACCESS_TOKEN = "oauth_access_token";
    static final String KEY_ACCESS_TOKEN_SECRET = "oauth_access_token_secret";
    static final String KEY_USER_ID = "oauth_user_id";

    /**
     * Bound to the main looper, so every listener call made through post runs on the UI thread,
     * whatever worker finished the step.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Read only by retrieveRequestToken, and it stays as set for every later sign-in until
     * changed.
     */
    private boolean mIsLiteUser;

    /** The provider and consumer of the sign-in under way (they hold its request token). */
    private DefaultOAuthProvider mProvider;
    private OAuthConsumer mConsumer;

    /** Told once the sign-in under way has its user info. */
    private Authorizer.AuthorizeListener mAuthorizeListener;

    /** Told whenever the local user was updated. */
    private Authorizer.UpdatedLocalUserListener mUpdatedLocalUserListener;

    /**
     * Result pair for the OAuth steps; runOAuthStep always calls it on the main thread.
     */
    public interface OnOAuthResponseListener<T> {
        void onSuccess(T response);

        void onFailure(OAuthException e);
    }

    /**
     * Fetched through the Injector on each use, so after Injector.clear the next read uses a new
     * LocalStorage built on the context current at that time.
     */
    private static LocalStorage storage() {
        return Injector.getInstance(LocalStorage.class);
    }

    /** The id host, e.g. "http://id-sb.talveren.net/". */
    private static String getIdUrl() {
        // Keeps only the scheme and authority (host and any port) of the id login URL and adds a
        // slash, dropping its path and query. The request-token, access-token, authorize, upgrade
        // and logout URLs are all built on this root.
        Uri login = Uri.parse(Url.getIdLoginUrl());
        return login.getScheme() + "://" + login.getAuthority() + "/";
    }

    private static String getUpgradeUrl() {
        // Appended straight to the root, so the query starts here and upgrade adds its further
        // parameters with &.
        return getIdUrl() + "?action=upgrade";
    }

    private static String getLogoutUrl() {
        return getIdUrl() + "?action=logout";
    }

    public boolean hasOAuthAccessToken() {
        // TextUtils.isEmpty treats both null and "" as absent, so either counts as signed out.
        return !TextUtils.isEmpty(getOAuthAccessToken());
    }

    public String getOAuthAccessToken() {
        return storage().getString(KEY_ACCESS_TOKEN);
    }

    public String getOAuthAccessTokenSecret() {
        return storage().getString(KEY_ACCESS_TOKEN_SECRET);
    }

    public String getOAuthUserId() {
        return storage().getString(KEY_USER_ID);
    }

    private static OAuthConsumer newConsumer() {
        // The consumer key and secret come from CoreData; a new consumer holds no token until one
        // is set or retrieved into it.
        return new CommonsHttpOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
    }

    /** A consumer holding the user's access token. */
    private OAuthConsumer getAccessConsumer() {
        OAuthConsumer consumer = newConsumer();
        // Reads the token and secret from LocalStorage on every call, so signing always uses what
        // is stored at that moment.
        consumer.setTokenWithSecret(getOAuthAccessToken(), getOAuthAccessTokenSecret());
        return consumer;
    }

    public void signFor3Legged(HttpUriRequest request)
            throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
        // Signs the request in place by adding its Authorization header; the signpost exceptions
        // go to the caller.
        getAccessConsumer().sign(request);
    }

    public void setIsLiteUser(boolean isLiteUser) {
        mIsLiteUser = isLiteUser;
    }

    /**
     * For a lite user the request token is asked with the device's key (parameter "context").
     */
    public void retrieveRequestToken(Context context, final OnOAuthResponseListener<String> listener) {
        String idUrl = getIdUrl();
        String requestTokenUrl = idUrl + "oauth/request_token";
        if (mIsLiteUser) {
            // Only the request-token URL gets context; the access-token and authorize URLs are the
            // same for every user.
            requestTokenUrl = AuthorizeContext.appendQueryParameter(requestTokenUrl, AuthorizeContext.getUserKey());
        }
        final DefaultOAuthProvider provider = new DefaultOAuthProvider(requestTokenUrl,
                idUrl + "oauth/access_token", idUrl + "oauth/authorize");
        final OAuthConsumer consumer = newConsumer();
        // Kept for retrieveAccessToken, which must finish with this same pair because the consumer
        // holds the request token and secret once the step below has run.
        mProvider = provider;
        mConsumer = consumer;
        runOAuthStep(new OAuthStep<String>() {
            public String run() throws OAuthException {
                // Runs on the worker thread. signpost sends the callback scheme and returns the
                // authorization page URL, which becomes the listener's result.
                return provider.retrieveRequestToken(consumer, Scheme.getAccessTokenScheme());
            }
        }, listener);
    }

    public void retrieveAccessToken(Context context, final String callbackUrl,
            final OnOAuthResponseListener<Void> listener) {
        // Captured once on the calling thread, so the worker uses the pair that was current when
        // this call was made.
        final DefaultOAuthProvider provider = mProvider;
        final OAuthConsumer consumer = mConsumer;
        runOAuthStep(new OAuthStep<Void>() {
            public Void run() throws OAuthException {
                // Without an earlier retrieveRequestToken, the failure reaches the listener's
                // onFailure on the main thread instead of being thrown to the caller.
                if (provider == null) {
                    throw new OAuthExpectationFailedException("No request token was retrieved.");
                }
                // OAuth 1.0a mode makes signpost send the oauth_verifier, taken from the callback
                // URL's query, with the access-token request.
                provider.setOAuth10a(true);
                provider.retrieveAccessToken(consumer, Uri.parse(callbackUrl).getQueryParameter("oauth_verifier"));
                LocalStorage storage = storage();
                storage.putString(KEY_ACCESS_TOKEN, consumer.getToken());
                storage.putString(KEY_ACCESS_TOKEN_SECRET, consumer.getTokenSecret());
                // The user id is the first user_id parameter of the access-token response. The
                // three values are written only after the exchange succeeded, so a failed exchange
                // leaves any stored sign-in unchanged.
                storage.putString(KEY_USER_ID, provider.getResponseParameters().getFirst("user_id"));
                return null;
            }
        }, listener);
    }

    private interface OAuthStep<T> {
        T run() throws OAuthException;
    }

    /** Runs the step on a worker thread and hands its result or failure to the listener on the main thread. */
    private <T> void runOAuthStep(final OAuthStep<T> step, final OnOAuthResponseListener<T> listener) {
        // Each step gets its own thread, so the network call never runs on the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final T result = step.run();
                    post(new Runnable() {
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final OAuthException e) {
                    GLog.printStackTrace(TAG, e);
                    post(new Runnable() {
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Works only on local data: it removes the token, secret, user id and cached local user
     * without contacting the platform. The listeners and the request-token pair stay as they are.
     */
    public void logout() {
        LocalStorage storage = storage();
        storage.remove(KEY_ACCESS_TOKEN);
        storage.remove(KEY_ACCESS_TOKEN_SECRET);
        storage.remove(KEY_USER_ID);
        storage.remove(UserInfoUpdater.KEY_LOCAL_USER);
    }

    /**
     * On success the order is: clear local data, call onLogout, then start a fresh sign-in with
     * targetGrade 0. On failure only onError runs and the stored sign-in remains.
     */
    public void logout(final Context context, final Authorizer.LogoutListener logoutListener,
            final Authorizer.AuthorizeListener authorizeListener,
            final Authorizer.UpdatedLocalUserListener updatedListener) {
        new JsonClient().oauth(getLogoutUrl(), "POST", null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                logout();
                logoutListener.onLogout();
                // updatedListener may be null here, in which case authorize keeps the local-user
                // listener it already had.
                authorize(context, null, authorizeListener, updatedListener, 0);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                logoutListener.onError();
            }
        });
    }

    public void authorize(final Context context, String serviceCode,
            final Authorizer.AuthorizeListener listener, Authorizer.UpdatedLocalUserListener updatedListener,
            final int targetGrade) {
        // Every call makes its listener the current one; the checks against mAuthorizeListener
        // below keep an older run from clearing or notifying a newer one.
        mAuthorizeListener = listener;
        // A null argument leaves the earlier local-user listener registered, so it carries over to
        // later sign-ins.
        if (updatedListener != null) {
            mUpdatedLocalUserListener = updatedListener;
        }
        retrieveRequestToken(context, new OnOAuthResponseListener<String>() {
            public void onSuccess(String url) {
                Uri.Builder page = Uri.parse(url).buildUpon();
                // Only a positive grade adds target_grade. With 0, as logout and SetupActivity
                // pass, the page URL stays as signpost returned it.
                if (targetGrade > 0) {
                    page.appendQueryParameter("target_grade", String.valueOf(targetGrade));
                }
                // The dialog watches for the same access-token scheme that was sent as the
                // callback with the request token.
                new AuthorizePopupDialog(context, page.build().toString(), Scheme.getAccessTokenScheme(),
                        new AuthorizePopupDialog.OnCallbackListener() {
                            public void onCallback(String callbackUrl) {
                                // Any non-empty denied parameter counts as a refusal, whatever its
                                // value; otherwise the URL is passed on as the one carrying
                                // oauth_verifier.
                                if (!TextUtils.isEmpty(Uri.parse(callbackUrl).getQueryParameter("denied"))) {
                                    failAuthorization(listener);
                                } else {
                                    completeAuthorization(context, callbackUrl, listener);
                                }
                            }

                            public void onCancel() {
                                // Only the current run clears the field, but the listener itself
                                // is told either way.
                                if (mAuthorizeListener == listener) {
                                    mAuthorizeListener = null;
                                }
                                listener.onCancel();
                            }
                        }).show();
            }

            public void onFailure(OAuthException e) {
                // handleException shows its alert only when context is an Activity; the listener
                // gets onError in every case.
                OAuthUtil.handleException(e, context, null, null, null);
                failAuthorization(listener);
            }
        });
    }

    private void completeAuthorization(final Context context, String callbackUrl,
            final Authorizer.AuthorizeListener listener) {
        retrieveAccessToken(context, callbackUrl, new OnOAuthResponseListener<Void>() {
            public void onSuccess(Void response) {
                // The app start request is sent without waiting for its answer.
                new AppStart().request();
                // The user info request runs on a worker thread, and the main thread is told only
                // after request() returns.
                new Thread(new Runnable() {
                    public void run() {
                        new UserInfoUpdater(context).sync(true).request();
                        post(new Runnable() {
                            public void run() {
                                // a sign-in started since (e.g. after a logout) keeps its own listener
                                if (mAuthorizeListener == listener) {
                                    notifyAuthroized();
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onFailure(OAuthException e) {
                OAuthUtil.handleException(e, context, null, null, null);
                failAuthorization(listener);
            }
        });
    }

    private void failAuthorization(Authorizer.AuthorizeListener listener) {
        if (mAuthorizeListener == listener) {
            mAuthorizeListener = null;
        }
        listener.onError();
    }

    /**
     * Tells the listener of the sign-in under way that it succeeded and the local-user listener
     * that the user was updated; called once the access token and user info are in place.
     */
    public void notifyAuthroized() {
        // The field is read and cleared before calling out, so a listener that starts a new
        // sign-in inside onAuthorized keeps its new entry.
        Authorizer.AuthorizeListener listener = mAuthorizeListener;
        mAuthorizeListener = null;
        if (listener != null) {
            listener.onAuthorized();
        }
        // The local-user listener is told even when no sign-in listener was current.
        if (mUpdatedLocalUserListener != null) {
            mUpdatedLocalUserListener.onUpdateLocalUser();
        }
    }

    /**
     * Opens the upgrade page (signed with the user's token) in a popup; it ends with the app's
     * close URL carrying result=succeeded, cancel or error. After success the user info is
     * fetched again before onUpgrade.
     */
    public void upgrade(final Context context, int targetGrade, String serviceCode,
            final Authorizer.UpgradeListener listener, Authorizer.UpdatedLocalUserListener updatedListener) {
        StringBuilder url = new StringBuilder(getUpgradeUrl());
        // Example: grade 2 and service code "a b" give
        // ?action=upgrade&target_grade=2&service_code=a%20b. Uri.encode escapes the code; the
        // grade is appended as a plain number.
        url.append("&target_grade=").append(targetGrade);
        if (serviceCode != null) {
            url.append("&service_code=").append(Uri.encode(serviceCode));
        }
        String page;
        try {
            // sign(String) returns the URL with the OAuth parameters of the stored access token
            // added to it, and the popup loads that signed URL.
            page = getAccessConsumer().sign(url.toString());
        } catch (OAuthException e) {
            OAuthUtil.handleException(e, context, null, null, null);
            listener.onError();
            return;
        }
        // The popup ends on any URL starting with the app scheme followed by ://close, and the
        // result is read from that URL's query.
        new AuthorizePopupDialog(context, page, Scheme.getAppScheme() + "://close",
                new AuthorizePopupDialog.OnCallbackListener() {
                    public void onCallback(String callbackUrl) {
                        String result = Uri.parse(callbackUrl).getQueryParameter("result");
                        // Only an exact "succeeded" refreshes the user info. "cancel" maps to
                        // onCancel, and any other value, or none, maps to onError.
                        if ("succeeded".equals(result)) {
                            new Thread(new Runnable() {
                                public void run() {
                                    new UserInfoUpdater(context).sync(true).request();
                                    post(new Runnable() {
                                        public void run() {
                                            // upgrade does not use mAuthorizeListener; its own
                                            // listener is called directly, after the user info
                                            // request has returned.
                                            listener.onUpgrade();
                                            if (mUpdatedLocalUserListener != null) {
                                                mUpdatedLocalUserListener.onUpdateLocalUser();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else if ("cancel".equals(result)) {
                            listener.onCancel();
                        } else {
                            listener.onError();
                        }
                    }

                    public void onCancel() {
                        listener.onCancel();
                    }
                }).show();
    }

    /**
     * Every listener call coming from a worker thread goes through here onto the main looper.
     */
    private void post(Runnable runnable) {
        mUiHandler.post(runnable);
    }
}

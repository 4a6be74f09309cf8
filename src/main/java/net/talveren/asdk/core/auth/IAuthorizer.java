/*
 * The methods fall into three groups: reads of the stored sign-in, signing of outgoing requests,
 * and the user-facing flows. retrieveRequestToken and retrieveAccessToken are the two OAuth steps
 * and must run in that order on the same instance. authorize chains them with the popup, logout
 * with listeners chains the platform logout with a new authorize, and upgrade works from the token
 * already stored.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * OAuth 1.0a three-legged sign-in of the user (bound to AuthorizerCore in the Injector).
 */
public interface IAuthorizer {
    /**
     * In AuthorizerCore this is true once a non-empty access token is stored in LocalStorage, so
     * it survives a new process.
     */
    boolean hasOAuthAccessToken();

    /**
     * In AuthorizerCore these three return what the last successful retrieveAccessToken stored,
     * and either logout removes them.
     */
    String getOAuthAccessToken();

    String getOAuthAccessTokenSecret();

    String getOAuthUserId();

    /** Adds the header "Authorization: OAuth k="v", ..." signed with the user's access token. */
    void signFor3Legged(HttpUriRequest request)
            throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException;

    /** While set, a request token is asked for the device's lite user (see retrieveRequestToken). */
    void setIsLiteUser(boolean isLiteUser);

    /** Delivers the URL of the authorization page for a new request token. */
    void retrieveRequestToken(Context context, AuthorizerCore.OnOAuthResponseListener<String> listener);

    /** Completes the sign-in from the callback URL that carries oauth_verifier. */
    void retrieveAccessToken(Context context, String callbackUrl,
            AuthorizerCore.OnOAuthResponseListener<Void> listener);

    /** Forgets the sign-in at once. */
    void logout();

    /** Signs out at the platform, then signs in again through the authorize listener. */
    void logout(Context context, Authorizer.LogoutListener logoutListener,
            Authorizer.AuthorizeListener authorizeListener, Authorizer.UpdatedLocalUserListener updatedListener);

    /**
     * Signs the user in through the platform's authorization page in a popup. targetGrade (when
     * positive) is passed on to that page; callers pass null for serviceCode.
     */
    void authorize(Context context, String serviceCode, Authorizer.AuthorizeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener, int targetGrade);

    /** Raises the user's grade through the platform's upgrade page in a popup. */
    void upgrade(Context context, int targetGrade, String serviceCode, Authorizer.UpgradeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener);
}

/*
 * refreshSessionId sends a GET to the platform URL with action=refresh_session through
 * JsonClient.oauth. It wraps the caller's callback so the response's cookies are handled before
 * the caller hears of success.
 */
package net.talveren.asdk.core;

import android.content.Context;
import android.webkit.CookieManager;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.Url;

/**
 * The platform session: refreshSessionId asks the platform for a new session, whose cookies
 * (Set-Cookie) go to the WebView's cookie store before the callback runs.
 */
public class Session {
    public void refreshSessionId(Context context, final OnResponseCallback<String> listener) {
        String url = Url.getPfUrl() + "?action=refresh_session";
        new JsonClient().oauth(url, "GET", null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Walks every response header. Each Set-Cookie header, matched by name without
                // regard to case, is set for Url.getCookieDomain() on its own, so a response with
                // several cookies stores each one.
                while (headers.hasNext()) {
                    Header header = headers.nextHeader();
                    if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                        cookieManager.setCookie(Url.getCookieDomain(), header.getValue());
                    }
                }
                // Runs after the loop, so every cookie of this response has been set before the
                // caller's onSuccess is called.
                CookieStorage.sync();
                listener.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                // On failure the cookie store is not touched and the caller gets the response as
                // is.
                listener.onFailure(statusCode, headers, response);
            }
        });
    }
}

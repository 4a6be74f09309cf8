/*
 * Decorator callback that catches a 3xx success carrying a Location header and passes only the
 * target URL to an OnRedirectListener. Everything else, failures included, goes unchanged to the
 * wrapped callback.
 */
package net.talveren.asdk.core.request;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

/**
 * Hands a redirect (3xx with a Location) to the listener instead of following it; any other
 * response goes to the wrapped callback. A GreeRequest given this handler does not follow
 * redirects.
 */
public class RedirectHandler<T> implements OnResponseCallback<T> {
    public interface OnRedirectListener {
        void onRedirect(String url);
    }

    private final OnResponseCallback<T> mCallback;
    private final OnRedirectListener mListener;

    public RedirectHandler(OnResponseCallback<T> callback, OnRedirectListener listener) {
        mCallback = callback;
        mListener = listener;
    }

    @Override
    public void onSuccess(int statusCode, HeaderIterator headers, T response) {
        // A 3xx without a Location header, such as a 304, falls through to the wrapped onSuccess.
        if (statusCode >= 300 && statusCode < 400) {
            while (headers.hasNext()) {
                Header header = headers.nextHeader();
                // Header names compare case-insensitively, so "location" also matches; the first
                // match wins and the wrapped callback is not called.
                if ("Location".equalsIgnoreCase(header.getName())) {
                    mListener.onRedirect(header.getValue());
                    return;
                }
            }
        }
        mCallback.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onFailure(int statusCode, HeaderIterator headers, String response) {
        mCallback.onFailure(statusCode, headers, response);
    }
}

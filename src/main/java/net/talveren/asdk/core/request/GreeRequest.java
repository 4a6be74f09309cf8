/*
 * Builds and sends one HTTP request through a BaseClient created for that call. The MethodBuilder
 * makes the request object for the URL, and the converter turns the response body into the
 * listener's value. The signing and sync choices set by oauth and sync are handed to
 * BaseClient.send. Those steps only store fields, so they can be called in any order before
 * request.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * A request built in steps: new GreeRequest(url, method).oauth(type).sync(flag).request(converter,
 * callback). When the callback is a RedirectHandler, redirects are handed to it instead of being
 * followed.
 */
public class GreeRequest<T> implements RequestBuilders, RequestBuilders.ResponseBuilder<T> {
    private final String mUrl;
    private final MethodBuilder mMethod;
    /**
     * Unsigned unless oauth is called with another type; send is only told whether the type
     * differs from _NONE, not which type it is.
     */
    private Constants.OAUTH_TYPE mOAuthType = Constants.OAUTH_TYPE._NONE;
    private boolean mSync = false;

    public GreeRequest(String url, MethodBuilder method) {
        mUrl = url;
        mMethod = method;
    }

    @Override
    public ResponseBuilder<T> oauth(Constants.OAUTH_TYPE type) {
        mOAuthType = type;
        return this;
    }

    @Override
    public ResponseBuilder<T> sync(boolean sync) {
        mSync = sync;
        return this;
    }

    @Override
    public void request(final StringConverter converter, OnResponseCallback<T> listener) {
        BaseClient<T> client = new BaseClient<T>() {
            @SuppressWarnings("unchecked")
            @Override
            protected T convert(HttpEntity entity) throws IOException {
                // StringConverter.convert always yields a String, which is passed on as the
                // listener's T.
                return (T) converter.convert(entity);
            }
        };
        // The last boolean is false only when the listener is a RedirectHandler, which is how that
        // handler receives the 3xx response itself.
        client.send(mMethod.build(mUrl), mOAuthType != Constants.OAUTH_TYPE._NONE, mSync,
                !(listener instanceof RedirectHandler), listener);
    }
}

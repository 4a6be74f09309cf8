/*
 * Groups the two stages of a request: a MethodBuilder that turns a URL into the HTTP request
 * object, and a ResponseBuilder whose chained options precede request.
 */
package net.talveren.asdk.core.request;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The steps of a GreeRequest: the HTTP method, then signing/sync choices and the request itself.
 */
public interface RequestBuilders {
    interface MethodBuilder {
        HttpUriRequest build(String url);
    }

    interface ResponseBuilder<T> {
        ResponseBuilder<T> oauth(Constants.OAUTH_TYPE type);

        ResponseBuilder<T> sync(boolean sync);

        void request(StringConverter converter, OnResponseCallback<T> listener);
    }
}

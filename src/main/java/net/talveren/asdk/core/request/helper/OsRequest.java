/*
 * Builds a platform API URL from a path and query parameters, then sends it as a signed,
 * asynchronous GET whose text body goes to the listener.
 */
package net.talveren.asdk.core.request.helper;

import android.net.Uri;

import java.util.Map;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

/**
 * Signed requests to the platform API ("…/api/rest/" + path).
 */
public class OsRequest {
    /**
     * GET of the API path (e.g. "/notification/@app") with the params as query; asynchronous.
     */
    public void requestGet(Map<String, Object> params, String path, OnResponseCallback<String> listener) {
        // A leading slash is dropped because the endpoint already ends in "/", so
        // "/notification/@app" becomes "…/api/rest/notification/@app".
        Uri.Builder builder = Uri.parse(
                Url.getGreeSecureApiEndpointWithAction(path.startsWith("/") ? path.substring(1) : path))
                .buildUpon();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as "null"; Uri.Builder
                // encodes keys and values.
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        new JsonClient().oauth(builder.build().toString(), "GET", null, false, listener);
    }
}

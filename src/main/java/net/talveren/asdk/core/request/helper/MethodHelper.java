/*
 * Maps an HTTP method name to a MethodBuilder that creates the matching Apache request object for
 * any URL.
 */
package net.talveren.asdk.core.request.helper;

import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

import net.talveren.asdk.core.request.RequestBuilders;

public final class MethodHelper {
    private MethodHelper() {
    }

    /**
     * The builder for an HTTP method name, in any case ("GET", "post", "DELETE").
     */
    public static RequestBuilders.MethodBuilder parseString(String method) {
        // Upper-casing once with Locale.US gives the same result whatever the device locale.
        final String name = method.toUpperCase(Locale.US);
        return new RequestBuilders.MethodBuilder() {
            @Override
            public HttpUriRequest build(String url) {
                // The name is checked only when build runs. An unsupported name such as "PUT"
                // yields a builder that throws IllegalArgumentException on every build, not at
                // parse time.
                if (name.equals(HttpGet.METHOD_NAME)) {
                    return new HttpGet(url);
                } else if (name.equals(HttpPost.METHOD_NAME)) {
                    return new HttpPost(url);
                } else if (name.equals(HttpDelete.METHOD_NAME)) {
                    return new HttpDelete(url);
                }
                throw new IllegalArgumentException("Unsupported method: " + name);
            }
        };
    }
}

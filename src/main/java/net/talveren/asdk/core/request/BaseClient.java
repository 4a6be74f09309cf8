/*
 * Base of the typed HTTP clients. The public oauth and http methods build a request, send()
 * optionally signs it and runs it on an executer, and deliver() routes the outcome to the
 * callback. Subclasses only decide, in convert, how a successful body becomes a T. Async work uses
 * TaskExecutorFactory kind 1, and callbacks go through a main-looper Handler whichever thread made
 * the call.
 */
package net.talveren.asdk.core.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeaderIterator;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.request.helper.MethodHelper;

/**
 * HTTP client base: builds the request, signs the oauth* ones with the user's access token (when
 * there is one) and runs it. With sync false it runs on a worker thread and the callback comes on
 * the main thread; with sync true it runs and calls back on the calling thread. A status of 400
 * or more, or a failure to make the request (status 0), goes to onFailure with the body as text.
 */
public abstract class BaseClient<T> {
    private static final String TAG = BaseClient.class.getSimpleName();
    /** Method codes: 0 GET, 1 POST. */
    private static final String[] METHODS = {"GET", "POST"};
    /**
     * The task kind passed to TaskExecutorFactory, so the requests of every client share one pool.
     */
    private static final int REQUEST_TASK = 1;

    /** Converts a successful response's body. */
    protected abstract T convert(HttpEntity entity) throws IOException;

    /**
     * Serialises the map with org.json's JSONObject and labels the entity with the
     * application/json content type.
     */
    public static HttpEntity toEntityJson(Map<String, Object> params) {
        return new StringEntity(new JSONObject(params).toString(), ContentType.APPLICATION_JSON);
    }

    public void oauth(String url, String method, Map<String, String> headers, boolean sync,
            OnResponseCallback<T> listener) {
        send(build(url, method, headers, null), true, sync, true, listener);
    }

    public void oauth(String url, int method, Map<String, String> headers, boolean sync,
            OnResponseCallback<T> listener) {
        // The int method indexes METHODS, so only 0 and 1 are valid; any other value throws
        // ArrayIndexOutOfBoundsException before a request is built.
        oauth(url, METHODS[method], headers, sync, listener);
    }

    public void oauth(String url, String method, Map<String, String> headers, String body, boolean sync,
            OnResponseCallback<T> listener) {
        // A null body sends the request with no entity; otherwise the text is sent as a JSON
        // entity.
        HttpEntity entity = body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON);
        send(build(url, method, headers, entity), true, sync, true, listener);
    }

    public void oauth2(String url, String method, Map<String, String> headers, boolean sync,
            OnResponseCallback<T> listener) {
        // Signs exactly like oauth, with the same token.
        oauth(url, method, headers, sync, listener);
    }

    public void http(String url, int method, HttpEntity entity, boolean sync, OnResponseCallback<T> listener) {
        // Unlike the oauth methods, this one never signs the request and adds no headers.
        send(build(url, METHODS[method], null, entity), false, sync, true, listener);
    }

    private static HttpUriRequest build(String url, String method, Map<String, String> headers, HttpEntity entity) {
        HttpUriRequest request = MethodHelper.parseString(method).build(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are skipped rather than sent empty.
                if (header.getValue() != null) {
                    request.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        // An entity is attached only to methods that carry a body, so one passed with GET is
        // dropped.
        if (entity != null && request instanceof HttpEntityEnclosingRequest) {
            ((HttpEntityEnclosingRequest) request).setEntity(entity);
        }
        return request;
    }

    void send(final HttpUriRequest request, boolean sign, final boolean sync, final boolean followRedirects,
            final OnResponseCallback<T> listener) {
        if (sign) {
            // Signing happens on the calling thread before the task starts, even for async
            // requests.
            try {
                IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
                // Without an access token the request goes out unsigned rather than failing.
                if (authorizer.hasOAuthAccessToken()) {
                    authorizer.signFor3Legged(request);
                }
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
                // A signing error ends the call here. The request is never sent, and the callback
                // gets status 0, no headers and the exception's text.
                deliver(sync, listener, false, 0, new Header[0], null, String.valueOf(e));
                return;
            }
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int status = 0;
                Header[] headers = new Header[0];
                T value = null;
                String text;
                boolean success = false;
                try {
                    HttpResponse response = GreeHttpExecuterFactory.getExecutor(followRedirects).execute(request);
                    status = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    // Statuses of 400 and more are read as UTF-8 text for onFailure. Everything
                    // below goes through convert, including a 3xx when redirects are not followed.
                    if (status >= 400) {
                        text = EntityUtils.toString(response.getEntity(), "UTF-8");
                    } else {
                        value = convert(response.getEntity());
                        text = null;
                        success = true;
                    }
                } catch (IOException e) {
                    GLog.printStackTrace(TAG, e);
                    text = String.valueOf(e);
                }
                deliver(sync, listener, success, status, headers, value, text);
            }
        };
        if (sync) {
            // A sync request blocks the calling thread for the whole network round trip and the
            // callback.
            task.run();
        } else {
            TaskExecutorFactory.getTaskExecutor(REQUEST_TASK).execute(task);
        }
    }

    private void deliver(boolean sync, final OnResponseCallback<T> listener, final boolean success,
            final int status, final Header[] headers, final T value, final String text) {
        // With a null listener the request still runs, but nothing is reported.
        if (listener == null) {
            return;
        }
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                // A null name makes BasicHeaderIterator iterate over every header.
                HeaderIterator iterator = new BasicHeaderIterator(headers, null);
                if (success) {
                    listener.onSuccess(status, iterator, value);
                } else {
                    listener.onFailure(status, iterator, text);
                }
            }
        };
        if (sync) {
            callback.run();
        } else {
            // A new Handler per call works because it only posts to the main looper.
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}

/*
 * Builds a JSON payload from the values set through the chained setters and posts it to the push
 * API. The server's 202 is turned into a failure for the caller. exec reads the fields at the
 * moment it runs, so the setters must be called before it. The listener then gets exactly one
 * callback on the main thread.
 */
package net.talveren.asdk.core.notifications.request;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;

/**
 * Sends a push notification to other users through the platform's push API (an OAuth-signed
 * POST of a JSON object holding the extra params, "body" and "recipients").
 */
public class PushNotificationRequest {
    private static final String ACTION = "pushnotification/@app";

    private String mBody = null;
    private String[] mRecipients = null;
    private Map<String, Object> mParams = null;

    public interface PushNotificationRequestListener extends OnResponseCallback<String> {
    }

    public PushNotificationRequest setBody(String body) {
        mBody = body;
        return this;
    }

    public PushNotificationRequest setRecipients(String[] recipients) {
        mRecipients = recipients;
        return this;
    }

    public PushNotificationRequest setParams(Map<String, Object> params) {
        mParams = params;
        return this;
    }

    /**
     * Posts the request; the listener is called on the UI thread. Failure codes: 202 payload too
     * long, 400 missing or invalid parameter, 500 internal error, 502 invalid response of the
     * push service.
     */
    public void exec(final PushNotificationRequestListener listener) {
        Map<String, Object> payload = new HashMap<String, Object>();
        if (mParams != null) {
            payload.putAll(mParams);
        }
        // "body" and "recipients" are put after the extra params, so they replace params with the
        // same keys. For example, params {"body":"x","badge":1} with body "hi" send body "hi" and
        // badge 1.
        payload.put("body", mBody);
        payload.put("recipients", mRecipients);
        // The Gson instance comes from the Injector, so its settings decide how nulls and the
        // recipients array are written.
        String json = Injector.getInstance(Gson.class).toJson(payload);

        // sync false makes BaseClient run the request on a worker thread and post the callback to
        // the main thread; null headers means no extra headers are added.
        new JsonClient().oauth(Url.getGreeSecureApiEndpointWithAction(ACTION), "POST", null, json, false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        // 202 means the platform did not send it: the payload is too long.
                        if (responseCode == HttpStatus.SC_ACCEPTED) {
                            listener.onFailure(responseCode, headers, response);
                        } else {
                            listener.onSuccess(responseCode, headers, response);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        // Covers statuses of 400 and more, and also status 0 when signing or
                        // sending failed.
                        listener.onFailure(responseCode, headers, response);
                    }
                });
    }
}

/*
 * Fetches the platform-assigned device UUID with a signed GET, keeps it in a static field, and
 * passes it to the caller's listener.
 */
package net.talveren.asdk.core.util;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * The device UUID the platform assigns; null until updateUuid has obtained it.
 */
public final class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * Volatile so a value written by the response callback is visible to getUuid callers on other
     * threads; a failed update keeps the previous value.
     */
    private static volatile String sUuid;

    private DeviceInfo() {
    }

    public static String getUuid() {
        return sUuid;
    }

    /**
     * Asks the platform for this device's UUID ({"uuid": "..."}), keeps it and passes it on.
     */
    public static void updateUuid(final OnResponseCallback<String> listener) {
        String url = Url.getPfUrl() + "?action=device_uuid";
        new JsonClient().oauth(url, "GET", null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    // A body that is not JSON or lacks "uuid" turns the success into onFailure
                    // with the original status and body, leaving sUuid unchanged.
                    sUuid = new JSONObject(response).getString("uuid");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    listener.onFailure(statusCode, headers, response);
                    return;
                }
                // Passes the parsed UUID, not the raw body, as the success value, e.g.
                // {"uuid":"abc"} gives "abc".
                listener.onSuccess(statusCode, headers, sUuid);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                listener.onFailure(statusCode, headers, response);
            }
        });
    }
}

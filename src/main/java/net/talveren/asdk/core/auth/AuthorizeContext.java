/*
 * Helpers for the sign-in query. getUserKey reads the device UUID from DeviceInfo, and
 * appendQueryParameter adds a key to a URL under the context name.
 */
package net.talveren.asdk.core.auth;

import android.net.Uri;

import net.talveren.asdk.core.util.DeviceInfo;

/**
 * The device's key that the platform's sign-in pages take as the "context" parameter.
 */
public final class AuthorizeContext {
    public static final String PARAM_CONTEXT = "context";

    private AuthorizeContext() {
    }

    /** The device UUID; null until DeviceInfo has one. */
    public static String getUserKey() {
        return DeviceInfo.getUuid();
    }

    public static String appendQueryParameter(String url, String userKey) {
        // Uri.Builder encodes the value and keeps any query the URL already has, adding context
        // after it.
        return Uri.parse(url).buildUpon().appendQueryParameter(PARAM_CONTEXT, userKey).build().toString();
    }
}

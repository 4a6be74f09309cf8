/*
 * Sends a POST to the platform URL with action=app_start through JsonClient.oauth with a null
 * callback, so the response is never looked at.
 */
package net.talveren.asdk.core.auth;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.util.Url;

/**
 * Tells the platform that the signed-in user started the app (sent once after a new access token;
 * nothing waits for the answer).
 */
public class AppStart {
    public void request() {
        new JsonClient().oauth(Url.getPfUrl() + "?action=app_start", "POST", null, false, null);
    }
}

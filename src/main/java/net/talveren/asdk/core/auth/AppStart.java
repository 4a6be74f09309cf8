package net.talveren.asdk.core.auth;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * Tells the platform that the signed-in user started the app (sent once after a new access token;
 * nothing waits for the answer).
 */
public class AppStart {
    private static final String TAG = "AppStart";

    public void request() {
        String url = Url.getPfUrl() + "?action=app_start";
        new JsonClient().oauth(url, "POST", null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                GLog.d(TAG, "app start sent");
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                GLog.w(TAG, "app start failed: " + statusCode);
            }
        });
    }
}

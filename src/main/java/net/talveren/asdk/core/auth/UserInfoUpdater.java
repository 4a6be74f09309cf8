/*
 * Reads the current user's profile from the platform API with an OAuth-signed GET and saves the
 * "entry" object as JSON text in LocalStorage. Call sync(...) before request() to choose the
 * thread. With sync false, the request runs on a worker thread and the storing callback runs on
 * the main thread.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's profile ({"entry": {...}}) and keeps it in LocalStorage under
 * "local_user". With sync(true) request() returns only after that.
 */
public class UserInfoUpdater {
    static final String KEY_LOCAL_USER = "local_user";

    private static final String TAG = "UserInfoUpdater";

    private final Context mContext;

    /**
     * False unless sync(true) was called; request() reads it when it starts, so a later change
     * only affects later requests.
     */
    private boolean mSync;

    public UserInfoUpdater(Context context) {
        mContext = context;
    }

    public UserInfoUpdater sync(boolean sync) {
        mSync = sync;
        return this;
    }

    public void request() {
        String url = Url.getGreeSecureApiEndpointWithAction("people/@me/@self");
        new JsonClient().oauth(url, "GET", null, mSync, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    // Only the "entry" object is kept. A body without it, or one that is not JSON,
                    // throws JSONException and leaves the stored value unchanged.
                    JSONObject entry = new JSONObject(response).getJSONObject("entry");
                    new LocalStorage(mContext).putString(KEY_LOCAL_USER, entry.toString());
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                // A failed request is only logged, and whatever "local_user" held before stays.
                GLog.w(TAG, "user info failed: " + statusCode);
            }
        });
    }
}

/*
 * Static wrapper that forwards every call to the IAuthorizer instance supplied by the Injector;
 * the nested interfaces are the callback types passed through to it.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Sign-in of the user. Listeners are called on the UI thread.
 */
public final class Authorizer {
    private Authorizer() {
    }

    public static boolean isAuthorized() {
        // Whether the user is signed in is judged only by whether an access token is held.
        return Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken();
    }

    /** The user's access token, or null when nobody is signed in. */
    public static String getOAuthAccessToken() {
        return Injector.getInstance(IAuthorizer.class).getOAuthAccessToken();
    }

    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener) {
        // The null and 0 arguments are fixed; only the activity and the two listeners come from
        // the caller.
        Injector.getInstance(IAuthorizer.class).authorize(activity, null, listener, updatedListener, 0);
    }

    public interface AuthorizeListener {
        void onAuthorized();

        void onError();

        void onCancel();
    }

    public interface LogoutListener {
        void onLogout();

        void onError();

        void onCancel();
    }

    public interface UpgradeListener {
        void onUpgrade();

        void onCancel();

        void onError();
    }

    public interface UpdatedLocalUserListener {
        void onUpdateLocalUser();
    }
}

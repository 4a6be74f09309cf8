/*
 * The code that starts this activity puts a listener into a static field first. onCreate then runs
 * authorize with the activity as context, and whichever of the three outcomes arrives takes the
 * listener, finishes the activity and reports. Because the field is static, starting a second
 * setup before the first reports replaces the first one's listener.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.os.Bundle;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;

/**
 * Signs the user in when it starts and reports the result to the listener set by the code that
 * started it (e.g. BillingSetupActivity.setup), then finishes.
 */
public class SetupActivity extends Activity {

    public interface SetupListener {
        void onSuccess();

        void onCancel();

        void onError();
    }

    private static SetupListener sSetupListener;

    protected static void setSetupListener(SetupListener listener) {
        sSetupListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.getInstance(IAuthorizer.class).authorize(this, null, new Authorizer.AuthorizeListener() {
            public void onAuthorized() {
                SetupListener listener = takeListener();
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            public void onError() {
                SetupListener listener = takeListener();
                if (listener != null) {
                    listener.onError();
                }
            }

            public void onCancel() {
                SetupListener listener = takeListener();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }, null, 0);
    }

    /**
     * Reads and clears the field so a result is delivered at most once, and finishes the activity
     * on every outcome, even when no listener was set.
     */
    private SetupListener takeListener() {
        SetupListener listener = sSetupListener;
        sSetupListener = null;
        finish();
        return listener;
    }
}

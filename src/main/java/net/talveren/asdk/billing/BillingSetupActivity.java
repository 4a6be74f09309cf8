/*
 * Runs the shared SetupActivity sign-in flow under its own class for the billing code. setup
 * stores the listener through setSetupListener before it launches the activity, so the listener is
 * in place when the flow starts.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.content.Intent;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;

/**
 * The billing screens' sign-in: SetupActivity started for them, reporting to their listener.
 */
public class BillingSetupActivity extends SetupActivity {

    /** Signs the user in, then calls the listener's onSuccess, onCancel or onError. */
    static void setup(Activity activity, SetupListener listener) {
        setSetupListener(listener);
        activity.startActivity(new Intent(activity, BillingSetupActivity.class));
    }

    /** Signs the current user out and starts a new sign-in, with nobody to report to. */
    static void relogin(Activity activity) {
        // Logging out first drops the current sign-in, so the setup screen signs the user in from
        // scratch.
        Injector.getInstance(IAuthorizer.class).logout();
        setup(activity, null);
    }
}

/*
 * Base activity for billing screens that must have an OAuth access token before the subclass work
 * begins. onCreate logs the target version, removes the title bar, and initializes URL and
 * resource settings. It then gives the subclass a veto through setup. If a token is already held,
 * start runs at once; otherwise the setup flow runs and sends its outcome to start, cancel or
 * error.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;

abstract class AbstractAuthorizeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String version = getString(RR.string("gree_billing_target_sdk_version"));
        Log.v("GreeBillingLib", version);

        // requestWindowFeature must be called before any content is set, so it comes ahead of the
        // subclass hooks.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BillingUrl.initialize();
        BillingResource.initialize();

        // When setup returns false, nothing here finishes the activity; the subclass decides what
        // happens.
        if (!setup(version)) {
            return;
        }

        IAuthorizer authorizer =
                Injector.getInstance(IAuthorizer.class);
        if (authorizer.hasOAuthAccessToken()) {
            start();
        } else {
            BillingSetupActivity.setup(this, new SetupActivity.SetupListener() {

                public void onSuccess() {
                    start();
                }

                public void onCancel() {
                    cancel();
                }

                public void onError() {
                    error();
                }
            });
        }
    }

    protected boolean setup(String version) {
        return true;
    }

    protected abstract void start();

    /**
     * By default both error and cancel just finish the activity.
     */
    protected void error() {
        this.finish();
    }

    protected void cancel() {
        this.finish();
    }

}

/*
 * Application subclass that loads the platform settings from a raw resource as the process starts,
 * so the SDK is configured before any activity's code runs.
 */
package jp.talveren.android.pf.greeapp1604;

import android.app.Application;

import net.talveren.asdk.api.GreePlatform;

/**
 * Initialises the platform (its settings in CoreData) before any activity runs.
 */
public class TraAndroidApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GreePlatform.initialize(this, R.raw.gree_platform_settings);
    }
}

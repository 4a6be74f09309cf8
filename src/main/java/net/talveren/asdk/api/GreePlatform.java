/*
 * Static entry point of the SDK, and initialize must run first. It keeps the application context,
 * loads the raw properties resource into CoreData, and clears the Injector so that later
 * getInstance calls build fresh objects. The other methods read this shared state. getContext
 * supplies the context to callers such as ScheduledNotification. activityOnCreate records the
 * latest activity for getDialogContext. The user, badge and event methods each look up an instance
 * through the Injector.
 */
package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Properties;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * SDK facade. initialize (run by the app's Application) loads the settings into CoreData.
 */
public final class GreePlatform {
    /**
     * The application context set by initialize; it stays null until then, so getContext returns
     * null before initialization.
     */
    private static Context sContext;
    /**
     * Held weakly so a finished activity can still be collected, and created empty so get()
     * returns null before any activityOnCreate call.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<Activity>(null);

    private GreePlatform() {
    }

    /**
     * Loads the settings resource (a properties file) into CoreData and drops the Injector's
     * instances, so that they are created anew for this context.
     */
    public static void initialize(Context context, int settingsRawId) {
        // Keeps the application context, not the passed one, so a passed activity is not held for
        // the life of the process.
        sContext = context.getApplicationContext();
        Properties settings = new Properties();
        InputStream in = sContext.getResources().openRawResource(settingsRawId);
        try {
            try {
                // Reading through a UTF-8 reader lets the settings hold any Unicode text;
                // Properties.load on a raw InputStream would assume ISO-8859-1.
                settings.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                // Runs whether or not load throws, so the resource stream is always closed.
                in.close();
            }
        } catch (IOException e) {
            // An unreadable settings resource ends initialize with an unchecked exception, before
            // CoreData or the Injector is touched.
            throw new IllegalStateException("Cannot read the platform settings", e);
        }
        CoreData.load(settings);
        // The Injector is cleared only after the new settings are in CoreData.
        Injector.clear();
    }

    /** Registers a listener for the task events (a platform dialog opened, closed, cancelled, ...). */
    public static void addEventListener(GreePlatformListener.TaskEventListener listener) {
        Injector.getInstance(TaskEventDispatcher.class).addListener(listener);
    }

    public static Context getContext() {
        return sContext;
    }

    public static void activityOnCreate(Activity activity, boolean option) {
        // Each call replaces the remembered activity with this one.
        sActivity = new WeakReference<Activity>(activity);
    }

    /** The context a platform dialog opens in: an activity's own, else the last activity created, if any. */
    public static Context getDialogContext(Context context) {
        Activity activity = sActivity.get();
        // Example: given the application context while an activity is remembered, the result is
        // that activity. Given an activity, or when none is remembered or it has been collected,
        // the passed context comes back unchanged.
        return context instanceof Activity || activity == null ? context : activity;
    }

    public static String getSdkVersion() {
        return Core.getSdkVersion();
    }

    public static void setOption(String key, String value) {
        CoreData.put(key, value);
    }

    /** The signed-in user's id, or null when nobody is signed in. */
    public static String getLocalUserId() {
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        return authorizer.hasOAuthAccessToken() ? authorizer.getOAuthUserId() : null;
    }

    /** The unread count kept under "badgeValues" in LocalStorage. */
    public static int getBadgeValues() {
        // The stored value is a long and the cast keeps only its low 32 bits; 0 is returned when
        // nothing is stored under the key.
        return (int) Injector.getInstance(LocalStorage.class).getLong("badgeValues", 0);
    }

    /** Sets a cookie for the platform pages. */
    public static void setOriginalCookie(String name, String value) {
        // The cookie goes to the domain that Url.getCookieDomain returns, in the single name=value
        // form that CookieManager.setCookie takes.
        CookieManager.getInstance().setCookie(Url.getCookieDomain(), name + "=" + value);
    }
}

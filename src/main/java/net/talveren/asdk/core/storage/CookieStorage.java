/*
 * Forces the WebView cookie store to disk, using CookieManager.flush from Lollipop on and
 * CookieSyncManager before it.
 */
package net.talveren.asdk.core.storage;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Writes the cookies set in CookieManager (the app's and GreePlatform.setOriginalCookie's) to
 * persistent storage.
 */
public final class CookieStorage {
    private CookieStorage() {
    }

    @SuppressWarnings("deprecation")
    public static void sync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            // CookieSyncManager.getInstance requires CookieSyncManager.createInstance to have been
            // called beforehand, or it throws.
            CookieSyncManager.getInstance().sync();
        }
    }
}

/*
 * Process-wide string settings held in one static map. Every access is synchronized on the class,
 * so load replaces the whole set as one step relative to get and put.
 */
package net.talveren.asdk.core.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's platform settings (applicationId, developmentMode, switches...), loaded from the
 * settings resource by GreePlatform.initialize.
 */
public final class CoreData {
    private static final Map<String, String> sData = new HashMap<String, String>();

    private CoreData() {
    }

    /**
     * Replaces all settings with the given ones.
     */
    public static synchronized void load(Properties properties) {
        // Clearing first drops keys absent from the new properties. stringPropertyNames includes
        // the Properties' defaults and skips entries whose key or value is not a String.
        sData.clear();
        for (String key : properties.stringPropertyNames()) {
            sData.put(key, properties.getProperty(key));
        }
    }

    public static synchronized void put(String key, String value) {
        sData.put(key, value);
    }

    public static synchronized String get(String key) {
        return sData.get(key);
    }

    public static synchronized String get(String key, String defaultValue) {
        String value = sData.get(key);
        // A missing key and one put with a null value both give the default.
        return value != null ? value : defaultValue;
    }
}

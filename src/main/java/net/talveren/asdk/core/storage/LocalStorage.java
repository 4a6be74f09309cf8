/*
 * Wraps one private SharedPreferences file with typed getters and setters; every write is
 * committed synchronously before the method returns.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value store of the SDK (SharedPreferences).
 */
public class LocalStorage {
    private static final String PREFERENCES_NAME = "net.talveren.asdk.core.storage.LocalStorage";

    private final SharedPreferences mPreferences;

    public LocalStorage(Context context) {
        // MODE_PRIVATE limits the file to this app, and the class-based name keeps it apart from
        // the app's other preference files.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // commit() blocks until the change is on disk, so a caller on the UI thread waits for the
        // write.
        mPreferences.edit().putLong(key, value).commit();
    }

    public String getString(String key) {
        // Returns null for a key that was never stored or has been removed.
        return mPreferences.getString(key, null);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).commit();
    }
}

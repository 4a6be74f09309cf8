/*
 * Creates one object per requested class key on first use and caches it, so every caller asking
 * for the same key shares that object until clear empties the map. getInstance and clear are both
 * synchronized on the class, and that lock is what guards the plain HashMap. create maps each
 * supported key to its concrete type. JSONStorage and LocalStorage read GreePlatform.getContext()
 * at the moment they are first requested.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceManager;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.storage.LocalStorage;

/**
 * Static service locator: one instance per requested class, created on first use.
 */
public final class Injector {
    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();

    private Injector() {
    }

    public static synchronized <T> T getInstance(Class<T> clazz) {
        Object instance = sInstances.get(clazz);
        if (instance == null) {
            // For an unbound class, create throws IllegalArgumentException before put, so nothing
            // is stored and the next request fails the same way.
            instance = create(clazz);
            sInstances.put(clazz, instance);
        }
        // cast checks the stored object against the key; each key only ever maps to what create
        // built for it.
        return clazz.cast(instance);
    }

    /**
     * Drops every instance, so that the next request creates it anew (GreePlatform.initialize).
     */
    public static synchronized void clear() {
        sInstances.clear();
    }

    private static Object create(Class<?> clazz) {
        if (clazz == IAuthorizer.class) {
            return new AuthorizerCore();
        } else if (clazz == Gson.class) {
            return new Gson();
        } else if (clazz == IPerformanceManager.class) {
            return new PerformanceManager();
        } else if (clazz == TaskEventDispatcher.class) {
            return new TaskEventDispatcher();
        } else if (clazz == JSONStorage.class) {
            return new JSONStorage(GreePlatform.getContext());
        } else if (clazz == LocalStorage.class) {
            return new LocalStorage(GreePlatform.getContext());
        }
        throw new IllegalArgumentException("No binding for " + clazz.getName());
    }
}

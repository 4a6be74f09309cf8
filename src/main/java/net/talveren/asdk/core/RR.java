/*
 * Turns a resource name and type into an id through the Resources of GreePlatform's context,
 * searching that context's own package. string and drawable only fix the type argument.
 */
package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.api.GreePlatform;

/**
 * Resource ids looked up by name in the application's package; 0 for an unknown name.
 */
public final class RR {
    private RR() {
    }

    public static int string(String name) {
        return get(name, "string");
    }

    public static int drawable(String name) {
        return get(name, "drawable");
    }

    private static int get(String name, String type) {
        Context context = GreePlatform.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

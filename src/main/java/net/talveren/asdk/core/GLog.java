/*
 * Static logging helpers that pass the tag straight to android.util.Log. String.valueOf turns a
 * null message into the text "null" before it reaches Log.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * Logging facade over android.util.Log.
 */
public final class GLog {
    private GLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(String tag, Throwable e) {
        // The throwable's message goes through String.valueOf, so an exception without a message
        // still logs "null" with its stack trace.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}

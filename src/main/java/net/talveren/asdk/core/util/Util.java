/*
 * Static helpers that post work to the main thread and read the device zone's current offset from
 * UTC in minutes.
 */
package net.talveren.asdk.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.TimeZone;

public final class Util {
    private Util() {
    }

    /** Posts the runnable to the main thread. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The device zone's current offset from UTC in minutes (east positive, JST = 540). */
    public static int timezoneOffsetMinutes() {
        // Integer division truncates the millisecond offset, so a zone 5 hours behind UTC gives
        // -18000000 / 60000 = -300.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}

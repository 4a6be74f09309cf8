/*
 * Maps notify ids to a listener and its callback string in a static SparseArray shared by the
 * whole process. register and unregister edit it under the class lock. notified takes the entry
 * out under the same lock before calling its listener.
 */
package net.talveren.asdk.core.notifications;

import android.util.SparseArray;

import net.talveren.asdk.api.alarm.ScheduledNotificationListener;

/**
 * Keeps, per notify id, the listener and callback parameter of the local notification that is
 * scheduled, until it fires or is cancelled.
 */
public class LocalNotificationRegister {

    private static final SparseArray<Registration> sRegistrations = new SparseArray<Registration>();

    private static class Registration {
        final ScheduledNotificationListener listener;
        final String callbackParam;

        Registration(ScheduledNotificationListener listener, String callbackParam) {
            this.listener = listener;
            this.callbackParam = callbackParam;
        }
    }

    public static synchronized void register(int notifyId, ScheduledNotificationListener listener,
            String callbackParam) {
        // Registering an id again replaces the earlier listener and parameter.
        sRegistrations.put(notifyId, new Registration(listener, callbackParam));
    }

    public static synchronized void unregister(int notifyId) {
        sRegistrations.remove(notifyId);
    }

    /**
     * Called when the notification with this id has been posted: forgets it and calls its
     * listener's onNotified with its callback parameter.
     */
    public static void notified(int notifyId) {
        Registration r;
        // Reading and removing in one locked block means two notified calls for the same id give
        // at most one callback.
        synchronized (LocalNotificationRegister.class) {
            r = sRegistrations.get(notifyId);
            sRegistrations.remove(notifyId);
        }
        // The listener runs after the lock is released, so a slow listener doesn't block
        // registrations; a null listener is allowed and simply skipped.
        if (r != null && r.listener != null) {
            r.listener.onNotified(r.callbackParam);
        }
    }
}

/*
 * Callback type for scheduled notifications; callbackParam is the string that was passed under
 * that key to set.
 */
package net.talveren.asdk.api.alarm;

/**
 * Told when a notification scheduled with {@link ScheduledNotification#set} has been posted.
 */
public interface ScheduledNotificationListener {
	void onNotified(String callbackParam);
}

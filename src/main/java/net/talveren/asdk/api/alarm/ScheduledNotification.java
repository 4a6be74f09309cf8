/*
 * Turns a parameter map into a one-shot wake-up alarm whose broadcast reaches
 * ScheduledNotificationEternalReceiver. It records the listener with LocalNotificationRegister
 * under the same notify id. Each instance remembers only the alarm made by its last set call, and
 * cancel undoes that one. GreePlatform.initialize must have run first, because the context comes
 * from GreePlatform.getContext.
 */
package net.talveren.asdk.api.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.LocalNotificationRegister;

/**
 * Schedules one local notification: an alarm that, after "interval" seconds, broadcasts to
 * {@link ScheduledNotificationEternalReceiver}, which posts it.
 */
public class ScheduledNotification {

	private static final String TAG = ScheduledNotification.class.getName();

	private static final String ACTION_NOTIFY = "net.talveren.asdk.api.alarm.NOTIFY";

	private PendingIntent mPendingIntent = null;
	/**
	 * Meaningful only while mPendingIntent is non-null.
	 */
	private int mNotifyId = 0;

	/**
	 * Schedules the notification described by params (String values: title, message, barMessage,
	 * interval in seconds, notifyId, callbackParam). Returns false when interval or notifyId is
	 * not a number.
	 */
	public boolean set(Map<String, Object> params, ScheduledNotificationListener listener) {
		int interval;
		int notifyId;
		try {
			// String.valueOf turns a missing key into the text "null", which fails to parse, so a
			// missing interval or notifyId also returns false.
			interval = Integer.parseInt(String.valueOf(params.get("interval")));
			notifyId = Integer.parseInt(String.valueOf(params.get("notifyId")));
		} catch (NumberFormatException e) {
			GLog.e(TAG, "invalid interval or notifyId: " + e.getMessage());
			return false;
		}
		Context context = GreePlatform.getContext();

		Intent intent = new Intent(context, ScheduledNotificationEternalReceiver.class);
		intent.setAction(ACTION_NOTIFY);
		// The title, message and barMessage values are cast to String, so a value of another type
		// in the map throws ClassCastException.
		intent.putExtra("title", (String) params.get("title"));
		intent.putExtra("message", (String) params.get("message"));
		intent.putExtra("barMessage", (String) params.get("barMessage"));
		// Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT below puts these
		// extras into a pending alarm that has the same id.
		intent.putExtra("notifyId", notifyId);

		// One alarm per notify id: setting the same id again replaces the earlier alarm.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// interval * 1000L is computed as a long, so large intervals do not overflow int. Example:
		// an interval of 90 fires 90000 ms after now, and RTC_WAKEUP wakes the device if it is
		// asleep.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000L, pIntent);

		// The listener and callbackParam are kept under notifyId, the same key the alarm's intent
		// carries.
		LocalNotificationRegister.register(notifyId, listener, (String) params.get("callbackParam"));
		mPendingIntent = pIntent;
		mNotifyId = notifyId;
		return true;
	}

	/**
	 * Cancels the notification that the last set() scheduled, if it has not fired yet.
	 */
	public void cancel() {
		if (mPendingIntent == null) {
			return;
		}
		AlarmManager am = (AlarmManager) GreePlatform.getContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(mPendingIntent);
		// The PendingIntent itself is cancelled as well as the alarm, so it can no longer be sent
		// by anyone who holds it.
		mPendingIntent.cancel();
		LocalNotificationRegister.unregister(mNotifyId);
		// Clearing the field makes a second cancel do nothing.
		mPendingIntent = null;
	}
}

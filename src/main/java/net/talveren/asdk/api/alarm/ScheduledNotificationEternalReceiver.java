/*
 * Turns alarm broadcasts into status-bar notifications. It ignores any broadcast whose action
 * lacks the package prefix. It reads the id, title, message and ticker text from the intent
 * extras. It then picks what a tap should open: the base intent of this app's most recent task, or
 * else the launcher intent. That intent is wrapped in a PendingIntent, the notification is posted
 * under the id, and the id is then passed to LocalNotificationRegister.
 */
package net.talveren.asdk.api.alarm;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.LocalNotificationRegister;

public class ScheduledNotificationEternalReceiver extends BroadcastReceiver {

	private static final String TAG = ScheduledNotificationEternalReceiver.class.getName();

	/**
	 * Upper bound on how many recent tasks are scanned when looking for a task of this app.
	 */
	protected static final int CHECK_TASK_NUM = 50;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!intent.getAction().contains("net.talveren.asdk.api.alarm")) {
			return;
		}
		// A missing notifyId extra defaults to 0, so all such broadcasts post under id 0 and
		// replace each other's notification.
		Integer notifyId = intent.getIntExtra("notifyId", 0);
		GLog.d(TAG, "-----------Receiving Broadcast for Notification------- with id:"+notifyId);

		NotificationManager nm= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String barMessage = intent.getStringExtra("barMessage");

		Intent startActivityIntent = null;
		PackageManager pm = context.getPackageManager();

		// Reuse the base intent of an existing task of this app, if there is one
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The first task whose base intent's component belongs to this package wins; tasks of
		// other apps are skipped.
		List<RecentTaskInfo> taskinfos = activityManager.getRecentTasks(CHECK_TASK_NUM, 0);
		for(Iterator<RecentTaskInfo> i = taskinfos.iterator() ; i.hasNext();){
			RecentTaskInfo info = i.next();
			if(info.baseIntent.getComponent().getPackageName().equals(
						context.getPackageName())) {
				startActivityIntent = info.baseIntent;
				break;
			}
		}
		if(startActivityIntent == null) {
			startActivityIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent and
		// overwrites its extras with this intent's.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, startActivityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(RR.drawable("gree_notification_logo"))
			.setContentTitle(title)
			.setContentText(message);

		notification.setTicker(barMessage);
		notification.setContentIntent(pIntent);

		nm.notify(notifyId, notification.build());

		LocalNotificationRegister.notified(notifyId);
	}
}

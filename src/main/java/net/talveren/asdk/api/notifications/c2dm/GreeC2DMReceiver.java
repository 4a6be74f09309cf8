/*
 * Broadcast receiver for the push service's two intents, chosen by action in onReceive. A
 * registration result stores the id in private SharedPreferences. A message becomes a
 * notification, titled with the app's label, that launches the app when tapped. Intents with any
 * other action are ignored.
 */
package net.talveren.asdk.api.notifications.c2dm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

/**
 * Receives the push service's intents: REGISTRATION keeps the registration id, RECEIVE shows the
 * pushed message as a notification that opens the app.
 */
public class GreeC2DMReceiver extends BroadcastReceiver {

	private static final String TAG = GreeC2DMReceiver.class.getName();

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Private preferences file that holds the registration id under KEY_REGISTRATION_ID.
	 */
	private static final String PREFS_NAME = "gree_c2dm";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/** Id of the notification a push shows; a newer push replaces it. */
	private static final int PUSH_NOTIFICATION_ID = 0x7f0c2d;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			onRegistration(context, intent);
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	private void onRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		// A missing id means the registration failed; the error extra is only logged, and any id
		// stored earlier is kept.
		if (registrationId == null) {
			GLog.e(TAG, "registration failed: " + intent.getStringExtra("error"));
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the id is saved before onReceive returns.
		prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// A push without a message extra shows nothing.
		if (message == null) {
			return;
		}
		// The title is the application's label, not a value taken from the push.
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

		// The app's launcher intent, so tapping the notification opens the app at its entry
		// activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push, and
		// FLAG_IMMUTABLE stops other apps from changing it.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// setAutoCancel removes the notification once it is tapped, and the ticker repeats the
		// message text.
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(RR.drawable("gree_notification_logo"))
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setAutoCancel(true)
				.setContentIntent(pIntent);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(PUSH_NOTIFICATION_ID, notification.build());
	}
}

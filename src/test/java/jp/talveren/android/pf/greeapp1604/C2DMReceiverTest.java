/*
 * Robolectric test of the app's push receiver. It sends registration and message broadcasts
 * addressed to the app's package, then checks the stored registration id and the notification
 * built from the message.
 */
package jp.talveren.android.pf.greeapp1604;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void broadcast(String action, String extra, String value) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		intent.addCategory(context.getPackageName());
		intent.putExtra(extra, value);
		context.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPushShowsItsMessageAndARegistrationIdIsKept() {
		// A REGISTRATION broadcast must leave its id in the gree_c2dm preferences.
		broadcast("REGISTRATION", "registration_id", "reg-42");
		assertEquals("reg-42", context.getSharedPreferences("gree_c2dm", Context.MODE_PRIVATE)
				.getString("registration_id", null));

		broadcast("RECEIVE", "message", "A friend sent you a gift");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message from the RECEIVE broadcast becomes the content text and the app name becomes
		// the title; the content intent opens TraAndroidActivity.
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("A friend sent you a gift", shadowOf(shown).getContentText());
		assertEquals(context.getString(R.string.app_name), shadowOf(shown).getContentTitle());
		assertEquals(TraAndroidActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}

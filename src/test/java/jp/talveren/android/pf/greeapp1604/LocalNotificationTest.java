/*
 * Drives local notifications from the game page's JavaScript interface against a stub platform
 * server with core and sign-in endpoints, started before and stopped after each test. One scenario
 * schedules, replaces, fires and cancels a notification. It checks the alarm, the notification,
 * the toasts and a rejected interval.
 */
package jp.talveren.android.pf.greeapp1604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Collections;

import net.talveren.asdk.api.alarm.ScheduledNotification;
import net.talveren.asdk.core.notifications.LocalNotificationRegister;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private PlatformServer server;

	@Before
	public void setUp() {
		server = PlatformServer.start();
		CoreEndpoints.install(server);
		SignInEndpoints.install(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theGamePageSchedulesReplacesAndCancelsANotificationThatFires() {
		TraAndroidActivity app = Robolectric.buildActivity(TraAndroidActivity.class).setup().get();
		WebView webView = (WebView) app.findViewById(net.talveren.asdk.webview.R.id.webView);
		// The interface that the page sees as android, called here directly from Java.
		TraAndroidActivity.JSObject page = (TraAndroidActivity.JSObject) shadowOf(webView).getJavascriptInterface("android");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// The arguments, as the assertions read them, are: title, ticker text, content text,
		// confirmation toast, delay in seconds and notification id.
		page.setLocalNotification("Stamina", "Stamina is back", "Come back", "Reminder set", 600, 1);
		assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
		long before = System.currentTimeMillis();
		page.setLocalNotification("Stamina", "Stamina is full", "Your stamina is full", "", 60, 1);
		// Scheduling the same id again replaces the first alarm: one alarm remains, set 60 s out.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 60 s is 60000 ms, bounded by the clock readings taken before and after the call.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000
				&& alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(intent.getAction().contains("net.talveren.asdk.api.alarm"));
		assertEquals("Stamina is full", intent.getStringExtra("barMessage"));

		// Firing the alarm and idling the main looper delivers its broadcast. That broadcast posts
		// notification 1 and a toast of the bracketed title followed by the content text.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Stamina", shadowOf(shown).getContentTitle());
		assertEquals("Your stamina is full", shadowOf(shown).getContentText());
		assertEquals("Stamina is full", shown.tickerText);
		assertEquals("[Stamina] Your stamina is full", ShadowToast.getTextOfLatestToast());

		page.setLocalNotification("Stamina", "bar", "again", "", 30, 1);
		// A delay of 0 cancels the pending alarm that was set 30 s out.
		page.setLocalNotification("Stamina", "bar", "again", "", 0, 1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		ShadowToast.reset();
		// With nothing scheduled, notified(1) shows no toast.
		LocalNotificationRegister.notified(1);
		assertNull(ShadowToast.getLatestToast());
		// A non-numeric interval makes set() return false.
		assertFalse(new ScheduledNotification().set(Collections.<String, Object>singletonMap("interval", "soon"), null));
	}
}

package net.talveren.asdk.api.alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.notifications.LocalNotificationRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationTest {
	@Test
	public void cancelDropsTheAlarmAndItsListenerAndAnIntervalThatIsNoNumberIsRefused() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		final List<String> notified = new ArrayList<String>();
		ScheduledNotificationListener listener = new ScheduledNotificationListener() {
			@Override
			public void onNotified(String callbackParam) {
				notified.add(callbackParam);
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", "t");
		params.put("interval", "60");
		params.put("notifyId", "2");
		params.put("callbackParam", "[t] m");

		ScheduledNotification notification = new ScheduledNotification();
		assertTrue(notification.set(params, listener));
		notification.cancel();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		LocalNotificationRegister.notified(2);
		assertTrue(notified.isEmpty());

		params.put("interval", "soon");
		assertFalse(new ScheduledNotification().set(params, listener));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}

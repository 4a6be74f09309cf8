/*
 * Sends PushNotifications to the notification endpoint of a PlatformServer started per test, with
 * a user signed in during setUp. Listener callbacks are recorded as strings in results. send waits
 * for exactly one new callback, so results keeps them in request order. notifications.pushes holds
 * the pushes the endpoint accepted, which shows what reached the server.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.talveren.asdk.stub.NotificationEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private PlatformServer server;
	private NotificationEndpoints notifications;
	private final List<String> results = new ArrayList<String>();
	private final PushNotification.PushNotificationListener listener = new PushNotification.PushNotificationListener() {
		public void onSuccess() {
			results.add("success");
		}

		public void onFailure(int responseCode, HeaderIterator headers, String response) {
			results.add("failure " + responseCode);
		}
	};

	/**
	 * The sign-in endpoints are installed before Browser.signIn runs the sign-in. The freshly
	 * built activity serves only as its host.
	 */
	public static void signIn(PlatformServer server) throws Exception {
		SignInEndpoints.install(server);
		Browser.signIn(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		notifications = NotificationEndpoints.install(server);
		signIn(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void send(PushNotification push) {
		// The target is taken before the request. With two results already recorded, the wait ends
		// at three, so an earlier callback cannot end it.
		int expected = results.size() + 1;
		push.request(listener);
		Await.until(() -> results.size() == expected);
	}

	@Test
	public void aPushIsPostedToThePlatformWithItsParams() {
		PushNotification push = new PushNotification("Your stamina is full", new String[] {"u2", "u3"});
		// The extra params are expected to appear in the payload next to body and recipients, as
		// the badge assertion below checks.
		push.setParams(Collections.<String, Object>singletonMap("badge", 1));
		send(push);

		assertEquals(Arrays.asList("success"), results);
		NotificationEndpoints.Push sent = notifications.pushes.get(0);
		assertEquals(GreePlatform.getLocalUserId(), sent.sender);
		assertEquals("Your stamina is full", sent.payload.get("body").getAsString());
		// Recipients go out as a JSON array in the order given.
		assertEquals("[\"u2\",\"u3\"]", sent.payload.get("recipients").toString());
		assertEquals(1, sent.payload.get("badge").getAsInt());
	}

	@Test
	public void refusedPushesReachOnFailureWithTheStatus() {
		// An empty recipient list is refused and reaches onFailure with 400.
		send(new PushNotification("Hello", new String[0]));
		// A body of MAX_PAYLOAD characters is refused too. Its 202 still reaches onFailure, not
		// onSuccess.
		char[] big = new char[NotificationEndpoints.MAX_PAYLOAD];
		Arrays.fill(big, 'x');
		send(new PushNotification(new String(big), new String[] {"u2"}));

		assertEquals(Arrays.asList("failure 400", "failure 202"), results);
		// Neither refused push was stored by the endpoint.
		assertEquals(0, notifications.pushes.size());
	}
}

/*
 * Runs the notification downloader against a local platform server with a scripted feed. It checks
 * the three callbacks the downloader reports to, the rows it writes to the JSON storage database,
 * and the disk cache it keeps in the app's notification directory. Every callback appends to one
 * events list, so the list's order is the order of delivery. Each test starts a fresh server and
 * closes the shared storage instance before stopping it.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import com.jakewharton.disklrucache.DiskLruCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.talveren.asdk.api.PushNotificationTest;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.stub.NotificationEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.testsupport.Await;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationDownloaderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private PlatformServer server;
	private NotificationEndpoints feed;
	/**
	 * Filled on the main looper by the response, cache and image callbacks, in delivery order.
	 */
	private final List<String> events = new ArrayList<String>();
	private final List<Bitmap> images = new ArrayList<Bitmap>();

	private final OnResponseCallback<String> callback = new OnResponseCallback<String>() {
		public void onSuccess(int statusCode, HeaderIterator headers, String response) {
			events.add("success " + statusCode + " " + response);
		}

		public void onFailure(int statusCode, HeaderIterator headers, String response) {
			events.add("failure " + statusCode);
		}
	};

	@Before
	public void setUp() {
		server = PlatformServer.start();
		feed = NotificationEndpoints.install(server);
	}

	@After
	public void tearDown() {
		Injector.getInstance(JSONStorage.class).close();
		server.stop();
	}

	/**
	 * The second callback reports that the feed was cached; the third receives each downloaded
	 * image with the key of its entry.
	 */
	private void download(Map<String, Object> params) {
		new NotificationDownloader(context, callback, () -> events.add("cached"),
				(feedKey, image) -> {
					events.add("image " + feedKey);
					images.add(image);
				}).execute(params);
	}

	/**
	 * Reads one kind straight from the json_data table. Ordering by key keeps the output stable,
	 * and the third column becomes an image suffix when the entry's image was stored.
	 */
	private List<String> rows(String filter) {
		List<String> rows = new ArrayList<String>();
		Cursor c = Injector.getInstance(JSONStorage.class).getReadableDatabase().rawQuery(
				"select _key, _date, _image is not null from json_data where _filter = ? order by _key",
				new String[] {filter});
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + (c.getInt(2) == 1 ? " image" : ""));
		}
		c.close();
		return rows;
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is 4 by 3, so a decoded bitmap height of 3 shows the bytes survived the round
		// trip.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void theFeedIsStoredCachedAndItsImagesDownloaded() throws Exception {
		PushNotificationTest.signIn(server);
		feed.addEntry("invite", "i1", "2026-12-01 09:30:00", null);
		// Only this entry carries image bytes, so it is the only one fetched as an image.
		feed.addEntry("target", "t1", "2026-12-02 10:00:00", png());
		feed.addEntry("target", "t2", "2026-12-02 13:05:00", null);
		download(null);
		Await.until(() -> events.contains("cached"));

		assertTrue(events.get(0).startsWith("success 200 {\"entry\":{\"invite\""));
		// The image arrives before the cached notice; entries without image bytes produce no image
		// event.
		assertEquals(Arrays.asList("image t1", "cached"), events.subList(1, events.size()));
		assertEquals(3, images.get(0).getHeight());
		assertEquals(Arrays.asList("i1 1796117400000"), rows("notification_invite"));
		assertEquals(Arrays.asList("t1 1796205600000 image", "t2 1796216700000"), rows("notification_target"));
		// Opens the downloader's cache directory to read back the stored feed.
		DiskLruCache cache = DiskLruCache.open(context.getDir("notification", Context.MODE_PRIVATE), 1, 1, 1 << 20);
		assertTrue(cache.get("notification_json_all").getString(0).contains("\"feed_key\":\"t1\""));
		cache.close();
	}

	@Test
	public void eachKindButInviteIsTrimmedToTheNewest50UnlessFieldsWasAsked() throws Exception {
		PushNotificationTest.signIn(server);
		List<ContentValues> old = new ArrayList<ContentValues>();
		// i from 10 to 61 gives 52 rows of each kind, all two-digit, so key order matches number
		// order.
		for (int i = 10; i < 62; i++) {
			for (String kind : new String[] {"invite", "friend"}) {
				ContentValues cv = new ContentValues();
				cv.put("_key", kind + i);
				cv.put("_filter", "notification_" + kind);
				// Dates rise with i, so friend10 is the oldest stored row.
				cv.put("_date", String.valueOf(1796205600000L + i));
				cv.put("_json_string", "{}");
				old.add(cv);
			}
		}
		Injector.getInstance(JSONStorage.class).replace(old);
		// dated after the stored rows (10:00 that day): kept by the trimming
		feed.addEntry("friend", "friend99", "2026-12-02 12:30:00", null);

		// Asking for selected fields must reach the server as a query parameter, and it suspends
		// both trimming and the disk cache.
		download(Collections.<String, Object>singletonMap("fields", "feed_key,date"));
		Await.until(() -> events.contains("cached"));
		assertTrue(server.requests.stream().anyMatch(r -> r.path.endsWith("/notification/@app")
				&& "feed_key,date".equals(r.query.get("fields"))));
		// 52 stored rows plus the new entry, untrimmed.
		assertEquals(53, rows("notification_friend").size());
		// No journal file means the disk cache was never opened in that directory.
		assertFalse(new File(context.getDir("notification", Context.MODE_PRIVATE), "journal").exists());

		events.clear();
		download(null);
		Await.until(() -> events.contains("cached"));
		List<String> friends = rows("notification_friend");
		// A plain download trims friend to 50. Of 53 rows the three oldest, friend10 to friend12,
		// go, so the first key left is friend13 and friend99 sorts last.
		assertEquals(50, friends.size());
		assertEquals("friend13 1796205600013", friends.get(0));
		assertEquals("friend99 1796214600000", friends.get(49));
		// Invites keep all 52.
		assertEquals(52, rows("notification_invite").size());
	}

	@Test
	public void aFeedWithoutEntryStoresNothingAndAFailedRequestReachesOnFailure() throws Exception {
		download(null);
		Await.until(() -> !events.isEmpty());
		// Before sign-in the request is refused with 401, and neither the cache nor the image
		// callback fires.
		assertEquals(Arrays.asList("failure 401"), events);

		PushNotificationTest.signIn(server);
		events.clear();
		download(null);
		Await.until(() -> !events.isEmpty());
		// The sleep and idle give any late cache or image callback time to arrive, so the equality
		// below proves none came.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// A body of {} has no entry, so nothing is stored and the feed is not reported as cached.
		assertEquals(Arrays.asList("success 200 {}"), events);
		assertTrue(rows("notification_invite").isEmpty());
	}
}

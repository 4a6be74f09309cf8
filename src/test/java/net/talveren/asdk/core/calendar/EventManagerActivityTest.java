/*
 * Drives the calendar activity end to end under Robolectric against an in-process calendar content
 * provider. Each test builds the activity from an intent and waits on the main looper for the
 * dialog fragments it shows. It then clicks or cancels them and checks the result code, the result
 * extras and the rows the provider received. The provider's fields are shared between the test
 * thread and the loader's background thread, and setUp refills its three calendars before every
 * test. The last two tests exercise the retained loader helper and the event serializer on their
 * own.
 */
package net.talveren.asdk.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.fragutil.DefaultProgressDialogFragmentFactory;
import net.talveren.asdk.core.fragutil.LoadWaitRetainManager;
import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;
import net.talveren.asdk.core.util.ObjectSerializerException;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.webview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class EventManagerActivityTest {

	/** The device's calendar provider (the host's part): calendars with access levels; inserted events are kept. */
	public static class CalendarProvider extends ContentProvider {
		/**
		 * Rows are in cursor column order: id, display name, account name, access level. Tests
		 * edit this list to change what the activity sees.
		 */
		final List<Object[]> calendars = new ArrayList<>();
		final List<ContentValues> events = new ArrayList<>();
		/**
		 * Counts calendar-list queries only, so tests can prove that a loaded or remembered list
		 * was not fetched again. These fields are volatile because the test thread sets them while
		 * the loader queries from a background thread.
		 */
		volatile int calendarQueries;
		/**
		 * When set, every query throws, which the activity reports through its error dialog.
		 */
		volatile boolean failing;
		/**
		 * A latch with count 0 lets queries through at once; a test swaps in a count-1 latch to
		 * hold the load open until it counts down.
		 */
		volatile CountDownLatch gate = new CountDownLatch(0);

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (failing) {
				throw new IllegalStateException("provider down");
			}
			if (uri.equals(Calendars.CONTENT_URI)) {
				calendarQueries++;
				MatrixCursor c = new MatrixCursor(new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME,
						Calendars.ACCOUNT_NAME, Calendars.CALENDAR_ACCESS_LEVEL });
				for (Object[] row : calendars) {
					c.addRow(row);
				}
				return c;
			}
			// Any other URI is treated as a lookup of a single event: the cursor echoes back the
			// id at the end of the URI, so an event just inserted is found.
			MatrixCursor c = new MatrixCursor(new String[] { Events._ID });
			c.addRow(new Object[] { ContentUris.parseId(uri) });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			events.add(values);
			// Ids start at 101: after the first insert the list size is 1, so the id is 100 + 1,
			// which the scheduling test expects in its result.
			return ContentUris.withAppendedId(Events.CONTENT_URI, 100 + events.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private CalendarProvider provider;

	@Before
	public void setUp() {
		// Registering under the calendar authority routes the activity's calendar queries and
		// inserts to this provider.
		provider = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// Only calendars 2 and 3 have a writable access level, so the picker shows two rows.
		// Position 0 is calendar 2 and position 1 is calendar 3, whose account is null.
		provider.calendars.add(new Object[] { 1L, "Holidays", "user@mail.example", Calendars.CAL_ACCESS_READ });
		provider.calendars.add(new Object[] { 2L, "Work", "user@mail.example", Calendars.CAL_ACCESS_OWNER });
		provider.calendars.add(new Object[] { 3L, "Team", null, Calendars.CAL_ACCESS_CONTRIBUTOR });
	}

	private static EventDetails raid() {
		EventDetails d = new EventDetails();
		d.setTitle("Raid");
		d.setStartTime(1800000000000L);
		d.setDuration(90);
		d.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		d.setDescription("Boss fight");
		d.setLocation("Castle");
		return d;
	}

	private static ActivityController<EventManagerActivity> start(Intent intent) {
		return Robolectric.buildActivity(EventManagerActivity.class, intent).setup();
	}

	/**
	 * Polls until the fragment with this tag exists and has created its dialog, then casts the
	 * dialog to whatever type the caller assigns it to. Because of erasure, a wrong type fails
	 * only at the caller's assignment.
	 */
	private static <T> T dialog(Activity activity, String tag) {
		FragmentManager fm = ((EventManagerActivity) activity).getSupportFragmentManager();
		Await.until(() -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
		@SuppressWarnings("unchecked")
		T d = (T) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
		return d;
	}

	private static ListView calendarList(Activity activity) {
		// The count check ensures the read-only calendar was filtered out before any test clicks a
		// position.
		ListView list = ((AlertDialog) dialog(activity, "calendar_select")).getListView();
		assertEquals(2, list.getAdapter().getCount());
		return list;
	}

	@Test
	public void schedulesEventInPickedWritableCalendarAndRemembersThePick() {
		// Holding the query open keeps the activity in its loading state, so the progress fragment
		// can be observed before the gate is released.
		provider.gate = new CountDownLatch(1);
		Intent intent = EventManagerActivity.makeIntent(RuntimeEnvironment.getApplication(), "Quest", raid());
		EventManagerActivity activity = start(intent).get();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("progress-dialog-1"));
		provider.gate.countDown();

		ListView list = calendarList(activity);
		TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_calendar_name);
		TextView account = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_account_name);
		// A null account name is displayed as the placeholder text this assertion expects.
		assertEquals("Team ???", name.getText() + " " + account.getText());
		// Position 1 is calendar 3.
		list.performItemClick(null, 1, 0);

		Await.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(101L, shadowOf(activity).getResultIntent().getLongExtra(EventManagerActivity.EXTRA_RESULT_EVENT_ID, 0));
		ContentValues cv = provider.events.get(0);
		assertEquals(3L, (long) cv.getAsLong(Events.CALENDAR_ID));
		assertEquals("[Quest] Raid", cv.getAsString(Events.TITLE));
		assertEquals(1800000000000L, (long) cv.getAsLong(Events.DTSTART));
		// The end is the start plus the 90-minute duration: 90 * 60000 = 5,400,000 ms.
		assertEquals(1800000000000L + 90 * 60000, (long) cv.getAsLong(Events.DTEND));
		assertEquals("Asia/Tokyo", cv.getAsString(Events.EVENT_TIMEZONE));
		assertEquals("Boss fight", cv.getAsString(Events.DESCRIPTION));
		assertEquals("Castle", cv.getAsString(Events.EVENT_LOCATION));

		// the next schedule goes straight to the remembered calendar
		activity = start(intent).get();
		Await.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Still 1: the second run inserted into calendar 3 without querying the calendar list or
		// showing the picker.
		assertEquals(1, provider.calendarQueries);
		assertEquals(3L, (long) provider.events.get(1).getAsLong(Events.CALENDAR_ID));
	}

	@Test
	public void picksCalendarOrCancels() {
		// Built without event details, the intent only asks for a calendar, and the result carries
		// the picked calendar id instead of an event id.
		Intent intent = EventManagerActivity.makeIntent(RuntimeEnvironment.getApplication());
		EventManagerActivity activity = start(intent).get();
		calendarList(activity).performItemClick(null, 0, 0);
		Await.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(2L, shadowOf(activity).getResultIntent().getLongExtra(EventManagerActivity.EXTRA_RESULT_CALENDAR_ID, 0));

		// In this mode a pick is not skipped on the next start: the list is shown again, this time
		// to be cancelled.
		activity = start(intent).get();
		((AlertDialog) dialog(activity, "calendar_select")).cancel();
		Await.until(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// Cancelling inserts nothing.
		assertTrue(provider.events.isEmpty());
	}

	@Test
	public void endsWithErrorWhenNoCalendarIsWritableOrTheProviderFails() {
		// Removes Work and Team, leaving only the read-only calendar, so no row is writable.
		provider.calendars.subList(1, 3).clear();
		EventManagerActivity activity = start(EventManagerActivity.makeIntent(RuntimeEnvironment.getApplication())).get();
		AlertDialog alert = dialog(activity, "error");
		assertEquals(activity.getString(R.string.gree_no_calendars_dialog_message), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(activity::isFinishing);
		assertEquals(EventManagerActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
		// This error ends with no result intent at all, unlike the provider failure below.
		assertNull(shadowOf(activity).getResultIntent());

		// From here every query throws, so loading itself fails.
		provider.failing = true;
		activity = start(EventManagerActivity.makeIntent(RuntimeEnvironment.getApplication())).get();
		alert = dialog(activity, "error");
		assertEquals(activity.getString(R.string.gree_get_calendars_error_dialog_message), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(activity::isFinishing);
		assertEquals(EventManagerActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
		// The failure's exception is passed back serialized under the exception extra.
		assertTrue(shadowOf(activity).getResultIntent().getSerializableExtra(EventManagerActivity.EXTRA_RESULT_EXCEPTION)
				instanceof CalendarManipulator.CalendarManipulatorException);
	}

	@Test
	public void keepsLoadedCalendarsAcrossRecreation() {
		ActivityController<EventManagerActivity> controller = start(EventManagerActivity.makeIntent(RuntimeEnvironment.getApplication()));
		calendarList(controller.get());
		// After recreation the list comes from the retained load: the query count stays 1.
		controller.recreate();
		EventManagerActivity activity = controller.get();
		calendarList(activity).performItemClick(null, 1, 0);
		Await.until(activity::isFinishing);
		assertEquals(1, provider.calendarQueries);
		assertEquals(3L, shadowOf(activity).getResultIntent().getLongExtra(EventManagerActivity.EXTRA_RESULT_CALENDAR_ID, 0));
	}

	@Test
	public void abandonFromOnLoadFinishedDropsTheRetainedResult() {
		// A bare activity hosts the manager, independent of the calendar activity.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		List<String> finished = new ArrayList<>();
		// A one-element list lets the callback reach the manager it is passed to, which does not
		// yet exist when the callback object is created.
		List<LoadWaitRetainManager<String>> lwr = new ArrayList<>();
		lwr.add(new LoadWaitRetainManager<String>(9, activity, new DefaultProgressDialogFragmentFactory(),
				new LoaderManager.LoaderCallbacks<ResultOrException<String, Exception>>() {
					public Loader<ResultOrException<String, Exception>> onCreateLoader(int id, Bundle args) {
						return new ExecutorServiceLoader<String>(activity) {
							protected ResultOrException<String, Exception> loadInBackground() {
								// The result names how many loads had finished before it, so the
								// first yields load 0 and the second load 1.
								return new ResultOrException<String, Exception>("load " + finished.size());
							}
						};
					}

					public void onLoadFinished(Loader<ResultOrException<String, Exception>> loader,
							ResultOrException<String, Exception> data) {
						finished.add(data.getResult());
						// Abandoning inside the delivery callback must drop the result the manager
						// would otherwise keep for the next load() call.
						lwr.get(0).abandon();
					}

					public void onLoaderReset(Loader<ResultOrException<String, Exception>> loader) {
					}
				}));
		// null means no retained result was available, so a load was started.
		assertNull(lwr.get(0).load());
		Await.until(() -> finished.size() == 1);
		// Returns null again instead of the load 0 result and starts a fresh load, which proves
		// the abandon dropped it.
		assertNull(lwr.get(0).load());
		Await.until(() -> finished.size() == 2);
		assertEquals("[load 0, load 1]", finished.toString());
	}

	@Test
	public void malformedEventDetailsBytesRaiseSerializerException() {
		EventDetailsByteArraySerializer serial = new EventDetailsByteArraySerializer(new Gson());
		// The JSON is cut off inside an array, so parsing fails and the serializer reports it with
		// its own exception type.
		assertThrows(ObjectSerializerException.class, () -> serial.deserialize("{\"title\": [".getBytes(StandardCharsets.UTF_8)));
	}
}

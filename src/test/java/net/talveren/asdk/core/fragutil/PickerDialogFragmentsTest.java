/*
 * Checks that the date and time picker dialog fragments report the user's choice to the activity
 * they are attached to, through the listener interfaces that activity implements. It also checks
 * that attaching them to an activity lacking the interface fails at once with an
 * IllegalStateException naming that interface.
 */
package net.talveren.asdk.core.fragutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogFragmentsTest {

	/** An activity of the app that asks the user for a date and a time. */
	public static class PickerHost extends FragmentActivity
			implements DatePickerDialogFragmentListener, TimePickerDialogFragmentListener {
		/**
		 * Each callback appends to this string, so the final value shows both which callbacks ran
		 * and in what order.
		 */
		String picked = "";

		@Override
		public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
			picked += year + "-" + monthOfYear + "-" + dayOfMonth + " ";
		}

		@Override
		public void onTimeSet(int hourOfDay, int minute) {
			picked += hourOfDay + ":" + minute;
		}
	}

	@Test
	public void setDateAndTimeReachTheHostActivity() {
		PickerHost host = Robolectric.buildActivity(PickerHost.class).setup().get();

		DatePickerDialogFragment.Settings date = new DatePickerDialogFragment.Settings();
		date.year = 2026;
		date.monthOfYear = 11;
		date.dayOfMonth = 24;
		DatePickerDialogFragment dateFrag = DatePickerDialogFragment.newInstance(date);
		// showNow attaches the fragment and creates its dialog synchronously, so getDialog is
		// non-null on the next line.
		dateFrag.showNow(host.getSupportFragmentManager(), "date");
		DatePickerDialog dateDialog = (DatePickerDialog) dateFrag.getDialog();
		// The settings only preset the dialog; the values chosen here are what must reach the
		// host. Month 0 arrives as 0, since the month is passed through zero-based.
		dateDialog.updateDate(2027, 0, 5);
		dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the next dialog opens.
		shadowOf(Looper.getMainLooper()).idle();

		TimePickerDialogFragment timeFrag = TimePickerDialogFragment.newInstance();
		timeFrag.showNow(host.getSupportFragmentManager(), "time");
		TimePickerDialog timeDialog = (TimePickerDialog) timeFrag.getDialog();
		timeDialog.updateTime(15, 30);
		timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("2027-0-5 15:30", host.picked);
	}

	@Test
	public void attachingToAnActivityWithoutTheListenerFails() {
		FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		// The listener check happens while attaching, so showNow itself throws.
		IllegalStateException date = assertThrows(IllegalStateException.class,
				() -> DatePickerDialogFragment.newInstance().showNow(fm, "date"));
		// The message ends with the missing interface's fully qualified name.
		assertTrue(date.getMessage().endsWith(DatePickerDialogFragmentListener.class.getName()));
		FragmentManager fm2 = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		IllegalStateException time = assertThrows(IllegalStateException.class,
				() -> TimePickerDialogFragment.newInstance().showNow(fm2, "time"));
		assertTrue(time.getMessage().endsWith(TimePickerDialogFragmentListener.class.getName()));
	}
}

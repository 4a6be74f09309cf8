package net.talveren.asdk.core.fragutil;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A simple {@link TypedDialogFragment} facade for the built-in Android {@link TimePickerDialog}.
 * Use {@link #newInstance(Settings)} to create an instance.
 * Activities using an instance of this fragment must implement
 * {@link TimePickerDialogFragmentListener} in order to receive time change notifications.
 * 
 */
public class TimePickerDialogFragment extends TypedDialogFragment<TimePickerDialog> implements TimePickerDialog.OnTimeSetListener {

    /**
     * Settings for this fragment -- time to display, whether to show 24-hour input.
     * {@code year} holds the hour of day and {@code monthOfYear} the minute.
     */
    public static class Settings {
        public int year;
        public int monthOfYear;
        public boolean is24HourView;
    }

    private static final String MY_NAME = TimePickerDialogFragment.class.getSimpleName();

    private static final String ARG_HOUR_OF_DAY = "hourOfDay";
    private static final String ARG_MINUTE = "minute";
    private static final String ARG_IS_24_HOUR_VIEW = "is24HourView";
    
    private TimePickerDialogFragmentListener listener;

    /**
     * Creates a new instance of this fragment, initialized with the current time.
     */
    public static TimePickerDialogFragment newInstance() {
        // Passing null leaves the fragment without arguments, so the dialog opens at the current
        // time in 12-hour view.
        return newInstance(null);
    }
    
    /**
     * Creates a new instance of this fragment with the given settings.
     */
    public static TimePickerDialogFragment newInstance(Settings settings) {
        final TimePickerDialogFragment frag = new TimePickerDialogFragment();

        // Hour, minute and view mode are stored together or not at all, so onCreateTypedDialog
        // only checks whether arguments exist.
        if (settings != null) {
            final Bundle args = new Bundle();
            args.putInt(ARG_HOUR_OF_DAY, settings.year);
            args.putInt(ARG_MINUTE, settings.monthOfYear);
            args.putBoolean(ARG_IS_24_HOUR_VIEW, settings.is24HourView);
            frag.setArguments(args);
        }
        
        // Back presses and touches outside the dialog do not dismiss it.
        frag.setCancelable(false);
        
        return frag;
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        
        // Checked at attach time so a missing listener fails before the dialog is shown, and
        // onTimeSet can use listener without a null check.
        if (activity instanceof TimePickerDialogFragmentListener == false) {
            throw new IllegalStateException(MY_NAME + " can only be attached to activities that implement " + TimePickerDialogFragmentListener.class.getName());
        }
        
        listener = (TimePickerDialogFragmentListener)activity;
    }

    @Override
    protected TimePickerDialog onCreateTypedDialog() {
        final Bundle args = getArguments();
        int hourOfDay;
        int minute;
        boolean is24HourView;
        
        if (args != null) {
            hourOfDay = args.getInt(ARG_HOUR_OF_DAY);
            minute = args.getInt(ARG_MINUTE);
            is24HourView = args.getBoolean(ARG_IS_24_HOUR_VIEW);
        } else {
            final Calendar calendar = Calendar.getInstance();
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            is24HourView = false;
        }

        // The hour is 0–23 even in 12-hour view. For example, 15 shows as 3 PM, so Settings.year
        // must use the same range.
        return new TimePickerDialog(getActivity(), this, hourOfDay, minute, is24HourView);
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        listener.onTimeSet(hourOfDay, minute);
    }
}

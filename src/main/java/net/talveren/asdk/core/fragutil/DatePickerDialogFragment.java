package net.talveren.asdk.core.fragutil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A simple {@link TypedDialogFragment} facade for the built-in Android {@link DatePickerDialog}.
 * Use {@link #newInstance(Settings)} to create an instance.
 * Activities using an instance of this fragment must implement
 * {@link DatePickerDialogFragmentListener} in order to receive date change notifications.
 * 
 */
public class DatePickerDialogFragment extends TypedDialogFragment<DatePickerDialog> implements DatePickerDialog.OnDateSetListener {

    /**
     * Settings for this fragment -- the date to display.
     */
    public static class Settings {
        public int year;
        public int monthOfYear;
        public int dayOfMonth;
    }

    private static final String MY_NAME = DatePickerDialogFragment.class.getSimpleName();

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH_OF_YEAR = "monthOfYear";
    private static final String ARG_DAY_OF_MONTH = "dayOfMonth";
    
    private DatePickerDialogFragmentListener listener;

    /**
     * Creates a new instance of this fragment, initialized with the current date.
     */
    public static DatePickerDialogFragment newInstance() {
        // Passing null leaves the fragment without arguments, which onCreateTypedDialog takes as
        // the cue to use today's date.
        return newInstance(null);
    }
    
    /**
     * Creates a new instance of this fragment with the given settings.
     */
    public static DatePickerDialogFragment newInstance(Settings settings) {
        final DatePickerDialogFragment frag = new DatePickerDialogFragment();

        // The three values are stored together or not at all, so onCreateTypedDialog only has to
        // test whether arguments exist.
        if (settings != null) {
            final Bundle args = new Bundle();
            args.putInt(ARG_YEAR, settings.year);
            args.putInt(ARG_MONTH_OF_YEAR, settings.monthOfYear);
            args.putInt(ARG_DAY_OF_MONTH, settings.dayOfMonth);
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
        // onDateSet can use listener without a null check.
        if (activity instanceof DatePickerDialogFragmentListener == false) {
            throw new IllegalStateException(MY_NAME + " can only be attached to activities that implement " + DatePickerDialogFragmentListener.class.getName());
        }
        
        listener = (DatePickerDialogFragmentListener)activity;
    }

    @Override
    protected DatePickerDialog onCreateTypedDialog() {
        final Bundle args = getArguments();
        int year;
        int monthOfYear;
        int dayOfMonth;
        
        if (args != null) {
            year = args.getInt(ARG_YEAR);
            monthOfYear = args.getInt(ARG_MONTH_OF_YEAR);
            dayOfMonth = args.getInt(ARG_DAY_OF_MONTH);
        } else {
            final Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (January is 0), the same convention DatePickerDialog
            // uses, so Settings.monthOfYear follows it too.
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        return new DatePickerDialog(getActivity(), this, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        listener.onDateSet(year, monthOfYear, dayOfMonth);
    }
}

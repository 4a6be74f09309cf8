package net.talveren.asdk.core.fragutil;

/**
 * Implemented by activities that show a {@link DatePickerDialogFragment}.
 */
public interface DatePickerDialogFragmentListener {

    /**
     * @param monthOfYear zero-based, as in java.util.Calendar (January is 0)
     */
    void onDateSet(int year, int monthOfYear, int dayOfMonth);
}

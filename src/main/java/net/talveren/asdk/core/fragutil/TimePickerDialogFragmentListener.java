package net.talveren.asdk.core.fragutil;

/**
 * Implemented by activities that show a {@link TimePickerDialogFragment}.
 */
public interface TimePickerDialogFragmentListener {

    /**
     * @param hourOfDay 0-23
     */
    void onTimeSet(int hourOfDay, int minute);
}

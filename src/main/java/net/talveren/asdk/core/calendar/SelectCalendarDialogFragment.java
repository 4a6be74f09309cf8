/*
 * Shows a list dialog of device calendars and reports the user's choice or cancellation to the
 * host activity. newInstance stores a copy of the list in the arguments, and onCreateTypedDialog
 * reads it back each time the dialog is built. CalendarAdapter turns each entry into a row with
 * two text fields. Both callbacks cast the activity to SelectCalendarListener, so a host that
 * doesn't implement it gets a ClassCastException on tap or cancel.
 */
package net.talveren.asdk.core.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.fragutil.TypedDialogFragment;
import net.talveren.asdk.webview.R;

/**
 * Lists calendars by display name and account name. The host activity must implement
 * {@link SelectCalendarListener}: a tap on a row reports that calendar, cancelling the dialog
 * reports the cancellation.
 */
public class SelectCalendarDialogFragment extends TypedDialogFragment<AlertDialog> {

    public interface SelectCalendarListener {
        void onCalendarSelected(Calendar calendar);

        void onCalendarSelectCanceled();
    }

    private static final String ARG_CALENDARS = "calendars";

    public static SelectCalendarDialogFragment newInstance(List<Calendar> calendars) {
        Bundle args = new Bundle();
        // Copying into an ArrayList gives a Serializable list whatever list type the caller
        // passes, and later changes to the caller's list itself don't reach the dialog.
        args.putSerializable(ARG_CALENDARS, new ArrayList<Calendar>(calendars));

        SelectCalendarDialogFragment frag = new SelectCalendarDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AlertDialog onCreateTypedDialog() {
        // Reads the list back from the arguments, so a recreated fragment rebuilds the dialog with
        // the same calendars.
        final List<Calendar> calendars = (List<Calendar>) getArguments().getSerializable(ARG_CALENDARS);
        final CalendarAdapter adapter = new CalendarAdapter(getActivity(), calendars);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(RR.string("gree_select_calendar_dialog_title"));
        // which is the row position, so adapter.getItem(which) is the calendar shown in that row.
        // A tap dismisses the dialog without cancelling it, so onCalendarSelectCanceled is not
        // called then.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((SelectCalendarListener) getActivity()).onCalendarSelected(adapter.getItem(which));
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super.onCancel first tells a host that implements TypedDialogFragmentListener; only then
        // is the SelectCalendarListener told.
        super.onCancel(dialog);
        ((SelectCalendarListener) getActivity()).onCalendarSelectCanceled();
    }

    private static class CalendarAdapter extends ArrayAdapter<Calendar> {
        private final LayoutInflater inflater;

        public CalendarAdapter(Context context, List<Calendar> calendars) {
            // Resource id 0 is never used, because getView inflates its own row layout.
            super(context, 0, calendars);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // convertView is a recycled row; reusing it only rewrites the two text fields.
            if (row == null) {
                row = inflater.inflate(R.layout.gree_calendar_select_row, parent, false);
            }
            Calendar calendar = getItem(position);
            ((TextView) row.findViewById(R.id.tv_calendar_name)).setText(calendar.getDisplayName());
            ((TextView) row.findViewById(R.id.tv_account_name)).setText(calendar.getAccountName());
            return row;
        }
    }
}

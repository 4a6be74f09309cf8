/*
 * Builds a modal, indeterminate progress dialog with an optional title and message. newInstance
 * copies the settings into the fragment's arguments, and onCreateTypedDialog reads them back when
 * the dialog is built, supplying a default message from resources when none was given.
 */
package net.talveren.asdk.core.fragutil;

import android.app.ProgressDialog;
import android.os.Bundle;

import net.talveren.asdk.core.RR;

/**
 * A simple {@link TypedDialogFragment} facade for a typical {@link ProgressDialog}.
 * 
 */
public class SimpleProgressDialogFragment extends TypedDialogFragment<ProgressDialog> {

    /**
     * Provides settings for this dialog -- the title and message text.
     */
    public static class Settings {
        public String title;
        public String message;
    }
    
    private static final String MY_NAME = SimpleProgressDialogFragment.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Creates a new instance of this fragment configured with the given settings.
     */
    public static SimpleProgressDialogFragment newInstance(final Settings settings) {
        if (settings == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a settings object");
        }

        // Settings go into the arguments bundle rather than fields, so the FragmentManager can
        // rebuild the dialog after the fragment is recreated.
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, settings.title);
        args.putString(ARG_MESSAGE, settings.message);

        SimpleProgressDialogFragment frag = new SimpleProgressDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected ProgressDialog onCreateTypedDialog() {
        // The fragment stays cancelable false, so the back key cannot dismiss the dialog; only
        // code can dismiss it.
        setCancelable(false);
        final ProgressDialog pd = new ProgressDialog(getActivity());
        final Bundle args = getArguments();

        pd.setTitle(args.getString(ARG_TITLE));

        String message = args.getString(ARG_MESSAGE);
        // Only a null message gets the default; an empty string is shown as given.
        if (message == null) {
            message = getString(RR.string("gree_message_please_wait"));
        }
        
        pd.setMessage(message);
        // The dialog is indeterminate because no progress values are ever set.
        pd.setIndeterminate(true);
        return pd;
    }
}

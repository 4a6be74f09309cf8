package net.talveren.asdk.core.fragutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.talveren.asdk.core.RR;

/**
 * A simple {@link TypedDialogFragment} facade for an {@link AlertDialog}.
 * Use the {@link #newInstance(Settings)} method to construct an instance.
 * It is up to the callers to provide the icon and localized strings.
 * 
 */
public class SimpleAlertDialogFragment extends TypedDialogFragment<AlertDialog> {

    /**
     * Settings for this dialog -- the title for whatever it is, the message text,
     * the label on the dismiss button and the icon resource to use in the title of the dialog.
     */
    public static class Settings {
        public String title;
        public String message;
        public String dismissButtonLabel;
        public Integer iconResource;
    }
    
    private static final String MY_NAME = SimpleAlertDialogFragment.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_DISMISS_BUTTON_LABEL = "dismiss_button_label";
    private static final String ARG_ICON_RESOURCE = "icon_resource";


    /**
     * A click listener that does nothing; the dialog dismisses itself when the button is pressed.
     */
    private static class NullOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(final DialogInterface unused, final int alsoUnused) {
        }
    }

    /**
     * Creates a new fragment with the given settings.
     */
    public static SimpleAlertDialogFragment newInstance(final Settings settings) {
        if (settings == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a settings object");
        }

        // Title and button label may be null, but the message must have at least one character.
        if (settings.message == null || settings.message.length() == 0) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null, non-empty message");
        }

        final Bundle args = new Bundle();
        // All values go into the arguments so the dialog can be rebuilt from them after the
        // fragment is recreated.
        args.putString(ARG_TITLE, settings.title);
        args.putString(ARG_MESSAGE, settings.message);
        args.putString(ARG_DISMISS_BUTTON_LABEL, settings.dismissButtonLabel);
        // A Bundle int cannot hold null, so the default icon is chosen here; a null iconResource
        // becomes android.R.drawable.ic_dialog_alert.
        args.putInt(ARG_ICON_RESOURCE, (settings.iconResource != null) ? settings.iconResource.intValue() : android.R.drawable.ic_dialog_alert);

        SimpleAlertDialogFragment frag = new SimpleAlertDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected AlertDialog onCreateTypedDialog() {
        // Set when the dialog is built so it applies on every recreation; the back key cannot
        // close it, only the positive button.
        setCancelable(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();

        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));

        String label = args.getString(ARG_DISMISS_BUTTON_LABEL);
        // A null label falls back to the localized gree_button_ok string.
        if (label == null) {
            label = getString(RR.string("gree_button_ok"));
        }
        
        builder.setPositiveButton(label, new NullOnClickListener());

        builder.setIcon(args.getInt(ARG_ICON_RESOURCE));
        
        return builder.create();
    }
}

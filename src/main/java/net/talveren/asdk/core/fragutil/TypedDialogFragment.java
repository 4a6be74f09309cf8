/*
 * Routes DialogFragment's onCreateDialog to a typed factory method and forwards dismiss and cancel
 * events to the host activity. Each callback first runs DialogFragment's own handling, then checks
 * the activity's type. Hosts that don't implement the listener are simply skipped.
 */
package net.talveren.asdk.core.fragutil;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A DialogFragment whose dialog has a known type. Subclasses build it in
 * {@link #onCreateTypedDialog()}. Dismissal and cancellation are reported to the host activity
 * when it implements {@link TypedDialogFragmentListener}.
 */
public abstract class TypedDialogFragment<T extends Dialog> extends DialogFragment {

    protected abstract T onCreateTypedDialog();

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return onCreateTypedDialog();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity() is null once the fragment is detached; instanceof is false for null, so no
        // callback is made then.
        final Activity activity = getActivity();
        if (activity instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener)activity).onTypedDialogFragmentDismiss(this);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // A cancelled dialog is also dismissed, so a listening host receives both the cancel and
        // the dismiss callback for it.
        super.onCancel(dialog);
        final Activity activity = getActivity();
        if (activity instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener)activity).onTypedDialogFragmentCancel(this);
        }
    }
}

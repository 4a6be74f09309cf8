/*
 * Each callback receives the fragment itself, so a host with several dialogs can tell them apart,
 * for example by tag. A cancel call is followed by a dismiss call for the same fragment.
 */
package net.talveren.asdk.core.fragutil;

import android.support.v4.app.DialogFragment;

/**
 * Implemented by activities that want to know when one of their {@link TypedDialogFragment}s is
 * dismissed or cancelled.
 */
public interface TypedDialogFragmentListener {

    void onTypedDialogFragmentDismiss(DialogFragment frag);

    void onTypedDialogFragmentCancel(DialogFragment frag);
}

/*
 * Thin subclass of the framework progress dialog whose init sets title, message and indeterminate
 * mode in one call.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;

/**
 * The platform's modal progress spinner.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public void init(CharSequence title, CharSequence message, boolean indeterminate) {
        setTitle(title);
        setMessage(message);
        setIndeterminate(indeterminate);
    }
}

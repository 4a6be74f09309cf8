/*
 * Turns an OAuth failure into a log entry and, when the context is an Activity, an alert whose
 * message depends on the exception class. All texts are looked up by resource name through RR when
 * the alert is built.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public final class OAuthUtil {
    private static final String TAG = "OAuthUtil";

    private OAuthUtil() {
    }

    /**
     * Logs an OAuth failure and tells the user in an alert (when the context is an activity) with
     * the message for the kind of failure. Callers pass null for title, message and onClose.
     */
    public static void handleException(OAuthException e, Context context, String title, String message,
            DialogInterface.OnClickListener onClose) {
        GLog.printStackTrace(TAG, e);
        // Only an Activity can host the alert here; any other context, such as the application
        // context, gets the log entry alone.
        if (!(context instanceof Activity)) {
            return;
        }
        String messageName;
        // Each of the three signpost subclasses gets its own message, and any other OAuthException
        // falls through to the generic auth message.
        if (e instanceof OAuthMessageSignerException) {
            messageName = "gree_error_oauth_sign_message";
        } else if (e instanceof OAuthExpectationFailedException) {
            messageName = "gree_error_oauth_expect_message";
        } else if (e instanceof OAuthCommunicationException) {
            messageName = "gree_error_oauth_comm_message";
        } else {
            messageName = "gree_error_oauth_auth_message";
        }
        // The OK button has no listener of its own and only dismisses the alert; handleException
        // returns right after show without waiting.
        new AlertDialog.Builder(context)
                .setTitle(RR.string("gree_error_oauth_title"))
                .setMessage(RR.string(messageName))
                .setPositiveButton(RR.string("gree_button_ok"), null)
                .show();
    }
}

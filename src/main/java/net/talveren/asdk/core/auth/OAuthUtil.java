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
     * Logs an OAuth failure and tells the user in an alert (when the context is an activity):
     * title and message default to the ones for the kind of failure; onClose may be null.
     */
    public static void handleException(OAuthException e, Context context, String title, String message,
            DialogInterface.OnClickListener onClose) {
        GLog.printStackTrace(TAG, e);
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        String messageName;
        if (e instanceof OAuthMessageSignerException) {
            messageName = "gree_error_oauth_sign_message";
        } else if (e instanceof OAuthExpectationFailedException) {
            messageName = "gree_error_oauth_expect_message";
        } else if (e instanceof OAuthCommunicationException) {
            messageName = "gree_error_oauth_comm_message";
        } else {
            messageName = "gree_error_oauth_auth_message";
        }
        new AlertDialog.Builder(context)
                .setTitle(title != null ? title : context.getString(RR.string("gree_error_oauth_title")))
                .setMessage(message != null ? message : context.getString(RR.string(messageName)))
                .setPositiveButton(RR.string("gree_button_ok"), onClose)
                .show();
    }
}

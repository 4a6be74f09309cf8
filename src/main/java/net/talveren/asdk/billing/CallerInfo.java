/*
 * Keeps the user ID, app ID and coin amount passed to a billing activity through Intent extras, in
 * static fields shared by the whole process. initialize must run first; the getters return
 * whatever it last stored. isValidUserId compares the stored user with the platform's local user.
 * getDeveloperPayload joins both IDs into one string, and showIntentError shows a dialog quoting
 * code -101.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

public class CallerInfo {
    static final String KEY_USER_ID = "user_id";
    static final String KEY_APP_ID = "app_id";
    static final String KEY_CONSUME_COIN_ID = "consume_coin";
    private static final String TAG = CallerInfo.class.getSimpleName();

    private static String sUserId;
    private static String sAppId;
    private static long sConsumeCoin;

    public static boolean initialize(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            sUserId = bundle.getString(KEY_USER_ID);
            sAppId = bundle.getString(KEY_APP_ID);
            // getLong returns 0 when the key is absent, so a missing coin amount is read as zero.
            sConsumeCoin = bundle.getLong(KEY_CONSUME_COIN_ID);
            // Only the two IDs are required. The fields are overwritten even when this returns
            // false, so earlier values do not survive a failed call.
            if (sUserId != null && sAppId != null) {
                return true;
            }
        }
        // Reached when there are no extras at all or when either ID is missing.
        GLog.e(TAG, "extras has not contained userId and appId.");
        return false;
    }

    static String getUserId() {
        return sUserId;
    }

    static String getAppId() {
        return sAppId;
    }

    static long getConsumeCoin() {
        return sConsumeCoin;
    }

    static boolean isValidUserId() {
        String localUserId = GreePlatform.getLocalUserId();
        // Returns false when there is no local user, and also when initialize never stored a user
        // ID.
        return (localUserId != null && localUserId.equals(sUserId));
    }

    static String getDeveloperPayload() {
        // For user "u1" and app "a2" this gives "user_id=u1,app_id=a2"; a null ID is written as
        // "null".
        return KEY_USER_ID + "=" + sUserId + "," + KEY_APP_ID + "=" + sAppId;
    }

    static void showIntentError(Context context, DialogInterface.OnClickListener listener) {
        // Not cancelable, so the dialog can only be dismissed with OK, which runs the supplied
        // listener.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(RR.string("gree_alert_error_title")))
                .setMessage(context.getString(RR.string("gree_alert_system_error_message")) + "(" + BillingError.BILLING_ERROR_CALLER_INFO + ")")
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setCancelable(false)
                .create()
                .show();
    }
}

/*
 * WebView subclass that enables JavaScript, exposes a CommandInterface to the page, and registers
 * the first command listener itself, the one that opens the migration dialog. Listeners added
 * later through addNewListener receive the same commands, including the migration one. While
 * attached to a window, it reloads the page whenever the matching broadcast arrives. The receiver
 * is registered in onAttachedToWindow and removed in onDetachedFromWindow, so those calls must
 * stay paired.
 */
package net.talveren.asdk.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import net.talveren.asdk.api.auth.migration.MigrationConfirmDialog;

import org.json.JSONObject;

/**
 * The platform's WebView: carries the page's commands to the listeners added with addNewListener,
 * opens the account migration popup when the page asks for it (command
 * "show_migration_confirm_dialog", result to the MigrationResultListener) and reloads when a
 * purchase was committed (broadcast ACTION_SEND of type GREEApp/Reload).
 */
public class GreeWebView extends WebView {
    public static final String RELOAD_TYPE = "GREEApp/Reload";

    public static final String COMMAND_SHOW_MIGRATION_CONFIRM_DIALOG = "show_migration_confirm_dialog";

    private CommandInterface mCommandInterface;

    private MigrationResultListener mMigrationResultListener;

    /**
     * Reloads on any intent that matches the filter; the intent's contents are not read.
     */
    private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public GreeWebView(Context context) {
        super(context);
        init();
    }

    public GreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Without JavaScript the page could not call the bridge at all.
        getSettings().setJavaScriptEnabled(true);
        mCommandInterface = new CommandInterface(this);
        // Below Android 4.2 a page could reach any Java class through a bridge object by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below that version no bridge is added, so page commands reach no listener, the
            // migration one included.
            addJavascriptInterface(mCommandInterface, CommandInterface.JS_INTERFACE_NAME);
        }
        // Registered first, so this listener sees each command before the listeners passed to
        // addNewListener.
        mCommandInterface.addListener(new CommandInterface.OnCommandListenerAdapter() {
            @Override
            public void onCommand(CommandInterface origin, String command, JSONObject params) {
                if (command.equals(COMMAND_SHOW_MIGRATION_CONFIRM_DIALOG)) {
                    showMigrationConfirmDialog();
                }
            }
        });
    }

    private void showMigrationConfirmDialog() {
        // Each dialog result is forwarded only if a result listener is set when it arrives;
        // otherwise it is dropped.
        new MigrationConfirmDialog(getContext()).show(new MigrationConfirmDialog.MigrateListener() {
            public void onSuccess() {
                if (mMigrationResultListener != null) {
                    mMigrationResultListener.onSuccess();
                }
            }

            public void onError() {
                if (mMigrationResultListener != null) {
                    mMigrationResultListener.onError();
                }
            }

            public void onCancel() {
                if (mMigrationResultListener != null) {
                    mMigrationResultListener.onCancel();
                }
            }
        });
    }

    public void addNewListener(CommandInterface.OnCommandListenerAdapter listener) {
        mCommandInterface.addListener(listener);
    }

    /**
     * Replaces any earlier listener; null stops migration results from being forwarded.
     */
    public void setMigrationResultListener(MigrationResultListener listener) {
        mMigrationResultListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Matches only ACTION_SEND intents whose MIME type is GREEApp/Reload.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType(RELOAD_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws only for a type without a slash, which the constant has, so this
            // just satisfies the checked exception.
            throw new IllegalStateException(e);
        }
        getContext().registerReceiver(mReloadReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each detach must follow a matching attach.
        getContext().unregisterReceiver(mReloadReceiver);
        super.onDetachedFromWindow();
    }

    public interface MigrationResultListener {
        void onSuccess();

        void onError();

        void onCancel();
    }
}

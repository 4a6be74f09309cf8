/*
 * Receives named commands with JSON parameters from JavaScript in the WebView and parses them on
 * the calling thread. It then fans them out to every registered listener on the main thread.
 * Results go back to the page by loading a javascript: URL. Commands and callbacks are posted to
 * the same main-looper Handler, so they run in the order they were posted.
 */
package net.talveren.asdk.core.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge from the page to native code. The page calls
 * {@code window.GreeCommandInterface.executeCommand(name, paramsJson)}; every listener gets
 * onCommand on the UI thread. executeCallback runs {@code javascript:name(json)} in the page.
 */
public class CommandInterface {
    public static final String JS_INTERFACE_NAME = "GreeCommandInterface";

    private static final String TAG = "CommandInterface";

    private final WebView mWebView;

    /**
     * Bound to the main looper because JavaScript interface methods run on a WebView background
     * thread, while listeners and WebView calls belong on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so addListener may run while a posted dispatch iterates; each dispatch sees
     * the list as it was when its loop began.
     */
    private final List<OnCommandListenerAdapter> mListeners =
            new CopyOnWriteArrayList<OnCommandListenerAdapter>();

    public CommandInterface(WebView webView) {
        mWebView = webView;
    }

    public void addListener(OnCommandListenerAdapter listener) {
        mListeners.add(listener);
    }

    @JavascriptInterface
    public void executeCommand(final String command, String params) {
        JSONObject json;
        try {
            // A null or empty string becomes an empty object, so executeCommand("logout", "")
            // gives listeners {}. Malformed JSON such as "{x" is logged and the command dropped,
            // so no listener hears of it.
            json = (params == null || params.length() == 0) ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            GLog.w(TAG, "illegal params of " + command + ": " + params);
            return;
        }
        // Copied into a final local so the posted Runnable can capture it.
        final JSONObject commandParams = json;
        mUiHandler.post(new Runnable() {
            public void run() {
                for (OnCommandListenerAdapter listener : mListeners) {
                    listener.onCommand(CommandInterface.this, command, commandParams);
                }
            }
        });
    }

    public void executeCallback(String callback, JSONObject params) {
        // The object's JSON text becomes the call's argument, e.g. callback "done" with
        // {"ok":true} loads javascript:done({"ok":true}).
        final String script = "javascript:" + callback + "(" + params + ")";
        mUiHandler.post(new Runnable() {
            public void run() {
                mWebView.loadUrl(script);
            }
        });
    }

    /**
     * Turns the commands it knows into calls of its methods; subclasses override the ones they
     * handle.
     */
    public static class OnCommandListenerAdapter {
        /**
         * Every listener receives every command and picks by name; unknown names fall through with
         * no call.
         */
        public void onCommand(CommandInterface origin, String command, JSONObject params) {
            if (command.equals("show_deposit_product_dialog")) {
                onShowDepositProductDialog(origin, params);
            } else if (command.equals("logout")) {
                onLogout(origin, params);
            } else if (command.equals("need_upgrade")) {
                onNeedUpgrade(origin, params);
            } else if (command.equals("confirm_deposit_order_sending")) {
                onConfirmDepositOrderSending(origin, params);
            }
        }

        public void onShowDepositProductDialog(CommandInterface origin, JSONObject params) {
        }

        public void onLogout(CommandInterface origin, JSONObject params) {
        }

        public void onNeedUpgrade(CommandInterface origin, JSONObject params) {
        }

        public void onConfirmDepositOrderSending(CommandInterface origin, JSONObject params) {
        }
    }
}

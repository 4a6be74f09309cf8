/*
 * Static helpers for the web app: a connectivity check that can show a toast on failure, and the
 * display density.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public final class WebViewAppUtil {

	private WebViewAppUtil() {
	}

	/**
	 * @param showError true: tell the user when there is no connection
	 * @return true when a network connection is up
	 */
	static boolean isNetworkConnecting(Context context, boolean showError) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network, which counts as disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected && showError) {
			Toast.makeText(context, R.string.gree_alert_connection_error_message,
					Toast.LENGTH_SHORT).show();
		}
		return connected;
	}

	// density of the display (dp -> px)
	static float getDisplayScale(Context context) {
		// Multiply dp by this value: at density 2.0, 16 dp is 32 px.
		return context.getResources().getDisplayMetrics().density;
	}
}
